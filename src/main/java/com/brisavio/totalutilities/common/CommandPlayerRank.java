/*
 * Command that sets or shows a player's rank, which PlayerData stores as an index into
 * EnumPlayerRanks. With one argument, it either lists every rank with its index (for ranks) or
 * shows the named player's rank. With two arguments, it sets that player's rank to the given
 * index.
 */
package com.brisavio.totalutilities.common;

import com.brisavio.totalutilities.common.limits.LimitControl;
import com.brisavio.totalutilities.common.limits.PlayerData;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;

public class CommandPlayerRank extends CommandBase {
    @Override
    public String getCommandName() {
        return "totalRank";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/totalRank <player username> <player rank>";
    }

    @Override
    public List getCommandAliases() {
        return Arrays.asList(new String[] { "trank", "totalrank" });
    }

    public void processCommand(ICommandSender sender, String[] args) {
        // Fewer than two arguments covers three cases: none prints usage, ranks lists the ranks,
        // and anything else is taken as a player name.
        if (args.length < 2) {
            if (args.length == 0) {
                sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lUse /totalRank <player username> <player rank>");
            } else if (args[0].equals("ranks")) {
                sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lEsses são os ranks disponíveis:");
                // The printed number is the index the set form expects in args[1]; for example,
                // the rank printed as 0 is set with /totalRank <name> 0.
                for (int i = 0;  i < EnumPlayerRanks.values().length; i++) {
                    sender.sendChatToPlayer(i + " - " + EnumPlayerRanks.values()[i].getName());
                }
            } else {
                PlayerData playerData = LimitControl.getPlayerData(args[0], false);
                if(playerData!=null){
                    // The stored rank is used directly as an index into values().
                    sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lRank do Player §a§l" + args[0] + " §f§lé §6§l" + EnumPlayerRanks.values()[playerData.getRank()].getName() + ".");
                } else {
                    sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
                }
            }
        } else if (args.length == 2) {
            int rank = Integer.parseInt(args[1]);
            // A rank outside 0 to values().length - 1 gets no reply at all, and a non-numeric one
            // makes parseInt throw.
            if (rank >= 0 && rank < EnumPlayerRanks.values().length) {
                // With true, player data is created when none exists; a null result is still
                // reported as a missing player.
                PlayerData playerData = LimitControl.getPlayerData(args[0], true);
                if (playerData != null) {
                    playerData.setRank(rank);
                    sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lO rank do player foi alterado com sucesso para §6§l" + EnumPlayerRanks.values()[rank].getName() + ".");
                } else {
                    sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
                }
            }
        } else {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§cComando Errado.");
        }
    }

    @Override
    public List addTabCompletionOptions(ICommandSender sender, String[] args) {
        return args.length == 1 ? getListOfStringsMatchingLastWord(args, MinecraftServer.getServer().getAllUsernames()) : null;
    }

    @Override
    public boolean isUsernameIndex(String[] args, int i) {
        // Marks args[0] as a username.
        return i == 0;
    }
}
