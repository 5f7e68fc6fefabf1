package com.brisavio.totalutilities.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Who placed each spied block, keyed "id:x:y:z:dim" or "id:meta:x:y:z:dim" as TotalUtilities
 * builds the key. LimitControl.saveData writes the map to blockSpyData.dat.
 */
public class BlockSpy {
    /**
     * ConcurrentHashMap rejects null keys and values, so addBlock with a null username throws
     * NullPointerException.
     */
    public static ConcurrentHashMap<String, String> blockMap = new ConcurrentHashMap<String, String>();

    public static void initialize() {
        // The leading slash still resolves under the server folder, not the filesystem root.
        File blockSpyDataFile = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/blockSpyData.dat");
        if (blockSpyDataFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(blockSpyDataFile)))) {
                // Saved entries are merged into what the map already holds. If the file cannot be
                // read or does not hold a Map, the error is only printed and the map is left as it
                // was.
                blockMap.putAll((Map<String, String>) in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs after LimitControl.shutdown() has saved the map. */
    public static void shutdown() {
        blockMap.clear();
    }

    public static void addBlock(String key, String username) {
        blockMap.put(key, username);
    }

    public static void removeBlock(String key) {
        blockMap.remove(key);
    }

    /** Null when the placer is not known. */
    public static String getBlockPlacer(String key) {
        return blockMap.get(key);
    }
}
