/*
 * Runs the example server in its own process with the input stop so that it writes
 * config/TotalUtilities.cfg, and checks the defaults in that file. It then edits the file and
 * starts the server in-process on the same folder, to see the edited values read back into
 * TotalUtilities' static fields.
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsAreWrittenWithTheirDefaultsAndAnEditedValueIsReadAtTheNextStart() throws Exception {
        File folder = TestServer.folder("ops.txt", "");
        TestServer.runExample(folder, "stop\n");
        File config = new File(folder, "config/TotalUtilities.cfg");
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        for (String line : new String[] { "S:allowedDim=minerar", "I:mfrDelay=2", "D:graviSuiteBoost=0.5", "B:dummyAppEngBool=false",
                "I:closeScreenIds <", "        3131", "S:spiedBlocks <", "        452:11" }) {
            assertTrue(line, text.contains(line + "\n"));
        }

        // Dropping the 3131 line should leave four ids, so the length check below expects the
        // default list to hold five.
        Files.write(config.toPath(), text.replace("allowedDim=minerar", "allowedDim=mundo").replace("mfrDelay=2", "mfrDelay=7")
                .replace("        3131\n", "").getBytes(StandardCharsets.UTF_8));
        TestServer.start(folder, DedicatedServer.MODS);
        assertEquals("mundo", TotalUtilities.allowedDim);
        assertEquals(7, TotalUtilities.mfrDelay);
        assertEquals(4, TotalUtilities.closeScreenIds.length);
        assertEquals(0.5F, TotalUtilities.quantumLeggingsBoost, 0F);
    }
}
