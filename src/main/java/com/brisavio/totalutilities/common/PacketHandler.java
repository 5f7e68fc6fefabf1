package com.brisavio.totalutilities.common;

import cpw.mods.fml.common.network.IPacketHandler;
import cpw.mods.fml.common.network.Player;

import java.io.File;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.INetworkManager;
import net.minecraft.network.packet.Packet250CustomPayload;

/**
 * The totalUtilities channel carries one message, server to client: forget this server's
 * waypoints. The client deletes the minimap's waypoint files of the current server.
 */
public class PacketHandler implements IPacketHandler {
    @Override
    public void onPacketData(INetworkManager manager, Packet250CustomPayload packet, Player player) {
        // A packet that reaches the server on this channel is ignored.
        if (player instanceof EntityPlayerMP) {
            return;
        }
        String server = TotalUtilities.proxy.getServerName();
        // listFiles returns null when the folder is missing, and that case is handled as no files.
        File[] files = new File(TotalUtilities.proxy.getMinecraftDir(), "mods/rei_minimap").listFiles();
        int deleted = 0;
        for (File file : files != null ? files : new File[0]) {
            String name = file.getName().toLowerCase();
            // Matching is case-insensitive, and the dot belongs to the prefix. With server
            // "world", "World.1.points" is deleted but "worlds.1.points" is not. Only files
            // actually deleted are counted.
            if (name.startsWith(server + ".") && name.endsWith(".points") && file.delete()) {
                deleted++;
            }
        }
        ((EntityPlayer) player).addChatMessage("§7§l[§6§lTTC§7§l] §f§lWaypoints apagados: §6§l" + deleted + "§f§l.");
    }
}
