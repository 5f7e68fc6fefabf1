// Stand-in for Minecraft 1.5.2's MinecraftServer: its folder, whether it is dedicated, its players
// and ops, its commands; as a command sender it is the console.
package net.minecraft.server;

import java.io.File;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.management.ServerConfigurationManager;

public class MinecraftServer implements ICommandSender {
    private static MinecraftServer mcServer;
    private final File folder;
    private final boolean dedicated;
    private final String worldName;
    private final ServerConfigurationManager configurationManager;
    private final CommandHandler commandManager = new CommandHandler();

    public MinecraftServer(File folder, boolean dedicated, String worldName) {
        this.folder = folder.getAbsoluteFile();
        this.dedicated = dedicated;
        this.worldName = worldName;
        mcServer = this;
        configurationManager = new ServerConfigurationManager(this);
    }

    public static MinecraftServer getServer() {
        return mcServer;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public File getFile(String name) {
        return new File(folder, name);
    }

    public String getWorldName() {
        return worldName;
    }

    /** The main world's folder, named as the world here. */
    public String getFolderName() {
        return worldName;
    }

    public ServerConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public CommandHandler getCommandManager() {
        return commandManager;
    }

    public String[] getAllUsernames() {
        return configurationManager.getAllUsernames();
    }

    @Override
    public String getCommandSenderName() {
        return "Server";
    }

    @Override
    public void sendChatToPlayer(String message) {
        // The line keeps a [Server] prefix and its control codes; Minecraft's logs it with color
        // codes stripped.
        System.out.println("[Server] " + message);
    }
}
