/*
 * Keeps per-rank placement limits for blocks, plus the per-player and per-block records used to
 * enforce them, and stores all of it under mods/limitControl. initialize reads one .cfg file for
 * each non-staff rank into limitedBlocks and limitedBlockNames. It then loads the gzipped,
 * serialized maps into playerDataMap and blockDataMap and starts a periodic save on a
 * single-thread scheduler. saveData copies the existing data files into a backup folder before
 * overwriting them, and shutdown stops the timer and saves one last time. reloadLimits changes one
 * limit at runtime and rewrites that rank's file from the in-memory map.
 */
package com.brisavio.totalutilities.common.limits;

import com.google.common.io.Files;
import com.brisavio.totalutilities.common.BlockSpy;
import com.brisavio.totalutilities.common.EnumPlayerRanks;
import com.brisavio.totalutilities.common.TotalUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.item.ItemStack;

public class LimitControl
{
    /**
     * One thread, so scheduled saves run one after another; it starts when the class loads and
     * stops only in shutdown.
     */
    private static final ScheduledExecutorService scheduler;
    /**
     * Display names keyed by "id:meta", e.g. "12:3", with one entry per block type shared by all
     * ranks.
     */
    public static Map<String, String> limitedBlockNames;
    /**
     * Limits keyed by "id:meta:rank"; the config line "12:3 64" read for rank index 1 becomes the
     * key "12:3:1" with value 64.
     */
    public static Map<String, Integer> limitedBlocks;
    /**
     * Per-player records keyed by the name returned from TotalUtilities.formatador; written to
     * playerData.dat.
     */
    public static ConcurrentHashMap<String, PlayerData> playerDataMap;
    /**
     * Placed-block records keyed by BlockData.getIdentifier; written to blockData.dat.
     */
    public static ConcurrentHashMap<String, BlockData> blockDataMap;

    static
    {
        LimitControl.limitedBlockNames = new HashMap<String, String>();
        LimitControl.limitedBlocks = new HashMap<String, Integer>();
        LimitControl.playerDataMap = new ConcurrentHashMap<String, PlayerData>();
        LimitControl.blockDataMap = new ConcurrentHashMap<String, BlockData>();
        scheduler = Executors.newScheduledThreadPool(1);
    }

    public static void initialize()
    {
        // The loop index i is both the position in EnumPlayerRanks.values() and the rank part of
        // each limit key; the staff rank is skipped, so it gets no file and no limits.
        for (int i = 0; i < EnumPlayerRanks.values().length; ++i)
        {
            if (i != EnumPlayerRanks.STAFF.getId())
            {
                BufferedReader in = null;
                File file = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/"
                        + EnumPlayerRanks.values()[i].toString() + ".cfg");

                try
                {
                    // When the file is missing, the directory is made, or else the file itself is
                    // created; when neither call succeeds, that rank is skipped.
                    if (!file.exists())
                    {
                        if (!file.getParentFile().mkdirs())
                        {
                            if (!file.createNewFile())
                            {
                                continue;
                            }
                        }
                    }

                    in = new BufferedReader(new FileReader(file));
                    String sCurrentLine;

                    while ((sCurrentLine = in.readLine()) != null)
                    {
                        // Blank lines are skipped before splitting, since they hold no block or
                        // limit.
                        if (sCurrentLine.trim().isEmpty())
                        {
                            continue;
                        }

                        // each line: "id:meta limit"
                        String curLine[] = sCurrentLine.trim().split("\\s+");
                        // A line without a colon or without a limit, or with a non-numeric part, is
                        // logged and skipped; the other lines and ranks are still read.
                        try
                        {
                            // For "12:3 64", curLine is ["12:3", "64"], block is ["12", "3"], and
                            // the limit is 64.
                            String block[] = curLine[0].split(":");
                            int blockId = Integer.parseInt(block[0]);
                            int meta = Integer.parseInt(block[1]);
                            int limit = Integer.parseInt(curLine[1]);
                            // putIfAbsent keeps the name from the first rank index that lists the
                            // block; reloadLimits later overwrites it.
                            LimitControl.limitedBlockNames.putIfAbsent(curLine[0], getBlockName(blockId, meta));
                            LimitControl.limitedBlocks.put(curLine[0] + ":" + i, limit);
                        }
                        catch (NumberFormatException | ArrayIndexOutOfBoundsException lineException)
                        {
                            lineException.printStackTrace();
                        }
                    }

                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Declared outside the try so the cleanup blocks can close whichever stream was opened.
        ObjectInputStream playerDataStream = null;
        ObjectInputStream blockDataStream = null;

        try
        {
            File playerDataFile = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/playerData.dat");

            if (playerDataFile.exists())
            {
                // The stored object is expected to be a map keyed by the same strings as the
                // in-memory map. A corrupt file or one of another shape is logged here, and the
                // block data below is still read.
                try
                {
                    playerDataStream = new ObjectInputStream(new GZIPInputStream(new FileInputStream(playerDataFile)));
                    LimitControl.playerDataMap.putAll((Map<? extends String, ? extends PlayerData>) playerDataStream.readObject());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            File blockDataFile = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/blockData.dat");

            // Unlike the player data, a failure reading this file goes to the outer catch; entries
            // already put into playerDataMap stay there.
            if (blockDataFile.exists())
            {
                blockDataStream = new ObjectInputStream(new GZIPInputStream(new FileInputStream(blockDataFile)));
                LimitControl.blockDataMap.putAll((Map<? extends String, ? extends BlockData>) blockDataStream.readObject());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (playerDataStream != null)
            {
                try
                {
                    playerDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }

            if (blockDataStream != null)
            {
                try
                {
                    blockDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }
        }
        finally
        {
            if (playerDataStream != null)
            {
                try
                {
                    playerDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }

            if (blockDataStream != null)
            {
                try
                {
                    blockDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }
        }

        // dataSaveTime is taken as minutes; the first save runs one full period after initialize,
        // and each call to initialize schedules another repeating save.
        long time = TotalUtilities.dataSaveTime;
        LimitControl.scheduler.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                saveData();
            }
        }, time, time, TimeUnit.MINUTES);
    }

    /**
     * Stopping the scheduler first keeps a periodic save from being started while the final save
     * runs; saveData is synchronized, so the final save waits for one already running.
     */
    public static void shutdown()
    {
        LimitControl.scheduler.shutdown();
        saveData();
    }

    /**
     * Synchronized so the scheduled save and the one from shutdown never write the files at the
     * same time. Failures are only logged, so callers can't tell whether the save worked.
     */
    public static synchronized void saveData()
    {
        File backupDir = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/backup");
        ObjectOutputStream playerDataStream = null;
        ObjectOutputStream blockDataStream = null;
        ObjectOutputStream blockSpyStream = null;

        try
        {
            File playerDataFile = new File(TotalUtilities.proxy.getMinecraftDir(),
                    "/mods/limitControl/playerData.dat");
            File blockDataFile = new File(TotalUtilities.proxy.getMinecraftDir(), "/mods/limitControl/blockData.dat");
            File blockSpyDataFile = new File(TotalUtilities.proxy.getMinecraftDir(),
                    "/mods/limitControl/blockSpyData.dat");

            // A backup is taken only when all three data files already exist, so the first save on
            // a new install makes none.
            if (playerDataFile.exists() && blockDataFile.exists() && blockSpyDataFile.exists())
            {
                // When the backup directory can't be made, no backup is kept and the data is
                // still saved.
                if (backupDir.isDirectory() || backupDir.mkdirs())
                {
                    // Every file in the backup folder is deleted first, so only the latest backup
                    // set is kept.
                    String[] entries = backupDir.list();
                    assert entries != null;
                    try
                    {
                        for (String s : entries)
                        {
                            File currentFile = new File(backupDir.getPath(), s);
                            currentFile.delete();
                        }
                    }
                    finally
                    {
                        // The same timestamp, day first and down to the second, goes into all
                        // three copy names so they can be matched as one save.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
                        String date = sdf.format(new Date());
                        Files.copy(playerDataFile, new File(backupDir, "/playerData_" + date + "_.dat"));
                        Files.copy(blockDataFile, new File(backupDir, "/blockData_" + date + "_.dat"));
                        Files.copy(blockSpyDataFile, new File(backupDir, "/blockSpyData" + date + "_.dat"));
                    }
                }
            }

            // Each file is overwritten in full with the current map; BlockSpy.blockMap is written
            // here as well, though initialize reads back only the other two.
            playerDataFile.createNewFile();
            playerDataStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(playerDataFile)));
            playerDataStream.writeObject(LimitControl.playerDataMap);

            blockDataFile.createNewFile();
            blockDataStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(blockDataFile)));
            blockDataStream.writeObject(LimitControl.blockDataMap);

            blockSpyDataFile.createNewFile();
            blockSpyStream = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(blockSpyDataFile)));
            blockSpyStream.writeObject(BlockSpy.blockMap);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each stream is closed on its own so that a failure closing one still lets the others
            // close; closing also finishes the gzip data.
            if (playerDataStream != null)
            {
                try
                {
                    playerDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }

            if (blockDataStream != null)
            {
                try
                {
                    blockDataStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }

            if (blockSpyStream != null)
            {
                try
                {
                    blockSpyStream.close();
                }
                catch (Exception e_r)
                {
                    e_r.printStackTrace();
                }
            }
        }
    }

    /** Returns 0 when no limit is configured for the block and rank. */
    public static int getLimitForBlock(String blockStr, int rank)
    {
        // E.g. getLimitForBlock("12:3", 1) looks up the key "12:3:1".
        return LimitControl.limitedBlocks.getOrDefault(blockStr + ":" + rank, 0);
    }

    /**
     * Returns the stored record for the normalized name, and creates and stores one only when
     * shouldCreate is true; returns null when the name normalizes to null, or when no record
     * exists and shouldCreate is false.
     */
    public static PlayerData getPlayerData(String rawUsername, boolean shouldCreate)
    {
        String username = TotalUtilities.formatador(rawUsername);

        if (username != null)
        {
            PlayerData playerData = LimitControl.playerDataMap.get(username);

            if (playerData == null && shouldCreate)
            {
                // New entries start at the Player rank.
                playerData = new PlayerData(username, EnumPlayerRanks.PLAYER.getId());
                LimitControl.playerDataMap.put(username, playerData);
            }

            return playerData;
        }

        return null;
    }

    public static BlockData getBlockData(String blockStr)
    {
        return LimitControl.blockDataMap.get(blockStr);
    }

    /**
     * The block record is stored under its own identifier, while the player's count is kept per
     * "id:meta" type, so each placement adds one to the count for that type.
     */
    public static void addBlock(PlayerData playerData, BlockData blockData)
    {
        LimitControl.blockDataMap.put(blockData.getIdentifier(), blockData);
        playerData.addBlock(blockData.getIdAndMeta());
    }

    /**
     * Mirror of addBlock: the record is dropped and the player's count for the type goes down by
     * one, but not below zero.
     */
    public static void removeBlock(PlayerData playerData, BlockData blockData)
    {
        LimitControl.blockDataMap.remove(blockData.getIdentifier());
        playerData.removeBlock(blockData.getIdAndMeta());
    }

    /**
     * Sets one limit in memory, then rewrites that rank's whole .cfg file from every limitedBlocks
     * key whose rank part matches, so the file ends up matching memory. E.g. (12, 3, 1, 64) stores
     * "12:3:1" → 64 and writes the line "12:3 64" into the file for rank index 1.
     */
    public static boolean reloadLimits(int blockId, int meta, int rank, int limit)
    {
        // Rejects block ids of 0 or less, negative meta, ranks outside the enum range, the staff
        // rank (which has no limits and no config file) and negative limits. A limit of 0 is
        // allowed.
        if (blockId <= 0 || meta <= -1 || rank <= -1 || rank >= EnumPlayerRanks.values().length || rank == EnumPlayerRanks.STAFF.getId()
                || limit <= -1)
        {
            return false;
        }

        String blockStr = blockId + ":" + meta;
        // put, not putIfAbsent, so the name is refreshed each time a limit is set.
        LimitControl.limitedBlockNames.put(blockStr, getBlockName(blockId, meta));
        LimitControl.limitedBlocks.put(blockStr + ":" + rank, limit);

        BufferedWriter os = null;
        File file = new File(TotalUtilities.proxy.getMinecraftDir(),
                "/mods/limitControl/" + EnumPlayerRanks.values()[rank].toString() + ".cfg");

        try
        {
            if (!file.exists())
            {
                if (!file.getParentFile().mkdirs())
                {
                    if (!file.createNewFile())
                    {
                        return false;
                    }
                }
            }

            // false opens the file for overwriting rather than appending.
            os = new BufferedWriter(new FileWriter(file, false));

            for (String key : LimitControl.limitedBlocks.keySet())
            {
                String[] parts = key.split(":");

                // parts[2] is the rank part of an "id:meta:rank" key.
                if (rank == Integer.parseInt(parts[2]))
                {
                    os.write(parts[0] + ":" + parts[1] + " " + LimitControl.limitedBlocks.get(key));
                    os.newLine();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // true is returned when the writer was opened and then closed without error.
                if (os != null)
                {
                    os.close();
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /** The fixed name of the block when it has one, else its stack's display name. */
    private static String getBlockName(int blockId, int meta)
    {
        String specialName = getSpecialBlockName(blockId, meta);
        return (specialName != null) ? specialName : new ItemStack(blockId, 1, meta).getDisplayName();
    }

    /**
     * Fixed names for four cases; for 1503 and 1514 the meta is ignored. Any other pair returns
     * null, so getBlockName falls back to the ItemStack display name.
     */
    private static String getSpecialBlockName(int blockId, int meta)
    {
        if (blockId == 900 && meta == 8)
        {
            return "ME Interface";
        }

        if (blockId == 901 && meta == 5)
        {
            return "ME Crafting CPU";
        }

        if (blockId == 1503)
        {
            return "Quarry";
        }

        if (blockId == 1514)
        {
            return "Refinery";
        }

        return null;
    }
}
