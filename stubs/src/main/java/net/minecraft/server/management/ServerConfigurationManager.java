// Stand-in for Minecraft 1.5.2's ServerConfigurationManager: the online players and the ops
// (lower-case names read from ops.txt in the server folder).
package net.minecraft.server.management;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationManager {
    public final List playerEntityList = new CopyOnWriteArrayList();
    private final Set ops = new HashSet();
    private final MinecraftServer mcServer;

    public ServerConfigurationManager(MinecraftServer server) {
        mcServer = server;
        File opsFile = server.getFile("ops.txt");
        try {
            for (String line : opsFile.exists() ? Files.readAllLines(opsFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                if (!line.trim().isEmpty()) {
                    ops.add(line.trim().toLowerCase());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Set getOps() {
        return ops;
    }

    /** The player joins: listed, put in its world, and given its save file world/players/NAME.dat. */
    public void playerLoggedIn(EntityPlayerMP player) {
        playerEntityList.add(player);
        player.worldObj.spawnEntityInWorld(player);
        File file = new File(mcServer.getFile(mcServer.getFolderName()), "players/" + player.username + ".dat");
        try {
            file.getParentFile().mkdirs();
            // The game writes this file when it saves the player; it does not create an empty one
            // at login.
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public EntityPlayerMP getPlayerForUsername(String username) {
        for (Object player : playerEntityList) {
            if (((EntityPlayerMP) player).username.equalsIgnoreCase(username)) {
                return (EntityPlayerMP) player;
            }
        }
        return null;
    }

    public String[] getAllUsernames() {
        String[] names = new String[playerEntityList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((EntityPlayerMP) playerEntityList.get(i)).username;
        }
        return names;
    }

    /** The real server sends the inventory to the player's client; there is no client here. */
    public void syncPlayerInventory(EntityPlayerMP player) {
    }
}
