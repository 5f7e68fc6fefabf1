/*
 * Server-side services that other code reaches through TotalUtilities.proxy: the server's folder,
 * its world name in lower case, and loading every setting into TotalUtilities' static fields.
 * loadConfiguration loads the file and reads each key with the field's current value as the
 * default. It then saves, so any key missing from the file is written back with that default.
 */
package com.brisavio.totalutilities.common;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.Configuration;

public class CommonProxy {
    /** The server's folder, which holds world/, mods/ and config/. */
    public File getMinecraftDir() {
        return MinecraftServer.getServer().getFile("");
    }

    public String getServerName() {
        // Lower case matches PacketHandler, which lowercases each waypoint file name before
        // testing whether it starts with this name and a dot.
        return MinecraftServer.getServer().getWorldName().toLowerCase();
    }

    /** Reads each setting, with its field's present value as the default, and saves the file. */
    public void loadConfiguration() {
        Configuration config = TotalUtilities.configuration;
        String general = Configuration.CATEGORY_GENERAL;
        // Loading first lets the gets below see values already in the file; otherwise each would
        // yield only the field's default.
        config.load();
        TotalUtilities.allowedDim = config.get(general, "allowedDim", TotalUtilities.allowedDim).getString();
        TotalUtilities.closeScreenIds = config.get(general, "closeScreenIds", TotalUtilities.closeScreenIds).getIntList();
        TotalUtilities.goldPipeSpeed = config.get(general, "goldPipeSpeed", TotalUtilities.goldPipeSpeed).getDouble(TotalUtilities.goldPipeSpeed);
        TotalUtilities.laserPower = config.get(general, "laserPower", TotalUtilities.laserPower).getDouble(TotalUtilities.laserPower);
        TotalUtilities.flammableCursedEarth = config.get(general, "flammableCursedEarth", TotalUtilities.flammableCursedEarth)
                .getBoolean(TotalUtilities.flammableCursedEarth);
        TotalUtilities.canCursedEarthSpread = config.get(general, "canCursedEarthSpread", TotalUtilities.canCursedEarthSpread)
                .getBoolean(TotalUtilities.canCursedEarthSpread);
        TotalUtilities.massEfficiency = config.get(general, "massEfficiency", TotalUtilities.massEfficiency).getDouble(TotalUtilities.massEfficiency);
        // Forge's Configuration stores these as doubles, so the two boost fields are narrowed to
        // float here; the GraviSuite patch reads graviSuiteBoost with descriptor F.
        TotalUtilities.graviSuiteBoost = (float) config.get(general, "graviSuiteBoost", TotalUtilities.graviSuiteBoost)
                .getDouble(TotalUtilities.graviSuiteBoost);
        TotalUtilities.quantumLeggingsBoost = (float) config.get(general, "quantumLeggingsBoost", TotalUtilities.quantumLeggingsBoost)
                .getDouble(TotalUtilities.quantumLeggingsBoost);
        TotalUtilities.mfrDelay = config.get(general, "mfrDelay", TotalUtilities.mfrDelay).getInt(TotalUtilities.mfrDelay);
        TotalUtilities.dataSaveTime = config.get(general, "dataSaveTime", TotalUtilities.dataSaveTime).getInt(TotalUtilities.dataSaveTime);
        TotalUtilities.spiedBlocks = config.get(general, "spiedBlocks", TotalUtilities.spiedBlocks).getStringList();
        TotalUtilities.dummyAppEngBool = config.get(general, "dummyAppEngBool", TotalUtilities.dummyAppEngBool).getBoolean(TotalUtilities.dummyAppEngBool);
        // Saving writes out any key that was absent along with its default, so after the first run
        // the file lists every setting.
        config.save();
    }
}
