/*
 * Checks that limit files, placement records and spy records survive from one server run to the
 * next. runExample runs a server over scripted lines ending in stop. A later start over the same
 * folder must see what was saved, and stopping writes a backup folder.
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisavio.totalutilities.common.limits.LimitControl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.Test;

public class LimitsDataTest {
    @Test
    public void limitsAndDataAreLoadedAtStartAndSavedAtStop() throws Exception {
        File folder = TestServer.folder("ops.txt", "admin", "mods/limitControl/PLAYER.cfg", "975:3 2\n", "mods/limitControl/VIP.cfg",
                "975:3 4\n\n1503:0 1\n");
        // ana places two limited blocks and one spied block, then stop saves everything.
        String output = TestServer.runExample(folder, "ana place 975:3 1 64 1 1\nana place 975:3 2 64 2 1\nana place 54:0 3 64 3 1\nstop\n");
        assertTrue(output, output.contains("[ana] §7§l[§6§lTTC§7§l] §f§lVocê colocou §9§ltile.block975"));
        File dataFolder = new File(folder, "mods/limitControl");
        // No backup folder after the first run; the stop further down creates one.
        assertFalse(new File(dataFolder, "backup").exists());

        DedicatedServer server = TestServer.start(folder, DedicatedServer.MODS);
        assertEquals(2, LimitControl.getPlayerData("ana", false).getPlaced("975:3"));
        // Record keys are id:meta:x:y:z:dim for limited blocks. Spied blocks, on the next line,
        // leave out meta.
        assertEquals("ana", LimitControl.getBlockData("975:3:2:65:2:0").getOwner());
        assertEquals("ana", BlockSpy.getBlockPlacer("54:3:65:3:0"));
        // VIP.cfg's blank line is skipped and both of its entries still load.
        assertEquals(4, LimitControl.getLimitForBlock("975:3", EnumPlayerRanks.VIP.getId()));
        // 1503:0 gets the name "Quarry" though no file gives one.
        assertEquals("Quarry", LimitControl.limitedBlockNames.get("1503:0"));
        for (String command : new String[] { "tudimension", "totalLimit", "totalRank", "totalReset", "tlocation", "totalSetLimit", "totalWaypoints" }) {
            assertFalse(command, TestServer.run(server, "/" + command).contains("Unknown command"));
        }

        server.stop();
        // Stopping leaves three backup entries, and saving again does not add a fourth.
        assertEquals(3, new File(dataFolder, "backup").list().length);
        LimitControl.saveData();
        assertEquals(3, new File(dataFolder, "backup").list().length);
    }

    @Test
    public void aBadRankLineABackupPathThatIsNoFolderOrAnUnreadablePlayerFileLoseNoOtherData() throws Exception {
        // "1503 1" has no meta, yet 975:3 on the next line still loads, as ana's placement message
        // shows.
        File folder = TestServer.folder("ops.txt", "admin", "mods/limitControl/PLAYER.cfg", "1503 1\n975:3 2\n");
        String output = TestServer.runExample(folder, "ana place 975:3 1 64 1 1\nstop\n");
        assertTrue(output, output.contains("[ana] §7§l[§6§lTTC§7§l] §f§lVocê colocou §9§ltile.block975"));
        File dataFolder = new File(folder, "mods/limitControl");
        // A plain file sits where the backup folder would go, and the next run still stops and
        // keeps the new placement.
        assertTrue(new File(dataFolder, "backup").createNewFile());
        TestServer.runExample(folder, "ana place 975:3 2 64 2 1\nstop\n");
        // Even with playerData.dat overwritten, the last run's listing still finds ana's second
        // block at 2 65 2.
        Files.write(new File(dataFolder, "playerData.dat").toPath(), "unreadable".getBytes(StandardCharsets.UTF_8));
        output = TestServer.runExample(folder, "admin /tlocation ana\nstop\n");
        assertTrue(output, output.contains("[admin] §9tile.block975§b - 2 65 2 - world"));
    }
}
