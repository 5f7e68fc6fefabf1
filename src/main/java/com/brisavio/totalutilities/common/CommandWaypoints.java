/*
 * An op-only command that sends an empty Packet250CustomPayload on the totalUtilities channel. On
 * the client, PacketHandler takes any packet on that channel as the signal to delete its waypoint
 * files. With no argument every online player is a target; with one, only the player found by that
 * username.
 */
package com.brisavio.totalutilities.common;

import cpw.mods.fml.common.network.PacketDispatcher;
import cpw.mods.fml.common.network.Player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.packet.Packet250CustomPayload;
import net.minecraft.server.MinecraftServer;

/**
 * Tells a player's client, or every online player's, to forget this server's minimap waypoints
 * (see PacketHandler).
 */
public class CommandWaypoints extends CommandBase {
    @Override
    public boolean canCommandSenderUseCommand(ICommandSender sender) {
        return TotalUtilities.isOp(sender.getCommandSenderName());
    }

    @Override
    public String getCommandName() {
        return "totalWaypoints";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/totalWaypoints OR /totalWaypoints <player username>";
    }

    @Override
    public List getCommandAliases() {
        return Arrays.asList(new String[] { "twaypoints", "totalwaypoints" });
    }

    public void processCommand(ICommandSender sender, String[] args) {
        // The server's live player list is walked directly; when no one is online the loop sends
        // nothing and the sender gets no message.
        List players = MinecraftServer.getServer().getConfigurationManager().playerEntityList;
        if (args.length > 0) {
            EntityPlayerMP player = MinecraftServer.getServer().getConfigurationManager().getPlayerForUsername(args[0]);
            if (player == null) {
                sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
                return;
            }
            // Wrapping the single player in a list lets one loop serve both cases.
            players = Arrays.asList(player);
        }
        for (Object player : players) {
            // The payload is empty because the channel carries only this one message.
            PacketDispatcher.sendPacketToPlayer(new Packet250CustomPayload("totalUtilities", new byte[0]), (Player) player);
            // This confirms only that the packet was sent; the client's count of deleted files
            // appears in that player's own chat, not the sender's.
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lWaypoints de §6§l" + ((EntityPlayerMP) player).username + " §f§lapagados.");
        }
    }
}
