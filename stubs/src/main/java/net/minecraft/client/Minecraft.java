// Stand-in for Minecraft 1.5.2's client (Minecraft): its data folder and the server it plays on.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.integrated.IntegratedServer;

public class Minecraft {
    private static Minecraft theMinecraft;
    public final File mcDataDir;
    private IntegratedServer theIntegratedServer;
    private ServerData currentServerData;

    public Minecraft(File dataDir) {
        mcDataDir = dataDir;
        theMinecraft = this;
    }

    public static Minecraft getMinecraft() {
        return theMinecraft;
    }

    /**
     * Nothing here sets theIntegratedServer, so this stays false, unlike the real client in a
     * singleplayer world.
     */
    public boolean isIntegratedServerRunning() {
        return theIntegratedServer != null;
    }

    public IntegratedServer getIntegratedServer() {
        return theIntegratedServer;
    }

    public ServerData getServerData() {
        return currentServerData;
    }

    public void setServerData(ServerData serverData) {
        currentServerData = serverData;
    }
}
