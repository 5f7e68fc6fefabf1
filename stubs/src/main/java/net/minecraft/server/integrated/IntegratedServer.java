// Stand-in for Minecraft 1.5.2's IntegratedServer: the server of a single-player game.
package net.minecraft.server.integrated;

import java.io.File;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(File savesFolder, String worldName) {
        super(savesFolder, false, worldName);
    }
}
