package com.brisavio.totalutilities.asm;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the class files bundled in the mod jar under /bundled/. They are modified builds of other
 * mods' classes and are not built from this project's sources.
 */
public class ASMUtils {

    /**
     * Loads /bundled/<name>.class from this class's jar. A missing file or a failed read throws a
     * RuntimeException naming the path, so callers never get null or partial bytes.
     */
    public static byte[] getBytesFromClass(String name) {
        String file = "/bundled/" + name + ".class";
        InputStream in = ASMUtils.class.getResourceAsStream(file);
        if (in == null)
            throw new RuntimeException("Bundled class file " + file + " is missing");
        try {
            return ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new RuntimeException("Could not read bundled class file " + file, e);
        } finally {
            // A failed close is only printed, so it never hides the bytes returned or the
            // exception already thrown.
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
