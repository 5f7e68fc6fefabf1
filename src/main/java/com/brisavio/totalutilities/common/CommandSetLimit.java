/*
 * An op-only chat command that writes one block count into a player's limit data. It requires
 * exactly four arguments and fetches the PlayerData through LimitControl.getPlayerData. It then
 * builds the "blockId:meta" key that BlockData.getIdAndMeta also produces, stores the amount with
 * setPlaced and echoes the result to the sender.
 */
package com.brisavio.totalutilities.common;

import com.brisavio.totalutilities.common.limits.LimitControl;
import com.brisavio.totalutilities.common.limits.PlayerData;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;

public class CommandSetLimit extends CommandBase {
    @Override
    public boolean canCommandSenderUseCommand(ICommandSender sender) {
        return TotalUtilities.isOp(sender.getCommandSenderName());
    }

    @Override
    public String getCommandName() {
        return "totalSetLimit";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/totalSetLimit <player username> <blockId> <meta> <amount>";
    }

    @Override
    public List getCommandAliases() {
        return Arrays.asList(new String[] { "tsetlimit", "totalsetlimit" });
    }

    public void processCommand(ICommandSender sender, String[] args) {
        if (args.length != 4) {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lUso incorreto do comando, use " + getCommandUsage(sender) + ".");
            return;
        }
        PlayerData playerData = LimitControl.getPlayerData(args[0], true);
        // A null PlayerData is reported as an unknown player, and nothing is stored.
        if (playerData == null) {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
            return;
        }
        // Sets how many of the block the player counts as having placed.
        String blockStr = Integer.parseInt(args[1]) + ":" + Integer.parseInt(args[2]);
        // Each number goes through Integer.parseInt, so text such as "abc" throws
        // NumberFormatException out of this method before setPlaced runs. Parsing also normalises
        // "007" to "7", so the key matches the form BlockData builds.
        int amount = Integer.parseInt(args[3]);
        // Example: the arguments 1, 0 and 5 give the key "1:0" and the amount 5.
        playerData.setPlaced(blockStr, amount);
        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lO player §6§l" + playerData.getUserName() + " §f§lagora tem §6§l" + amount + " §f§lde §6§l"
                + blockStr + " §f§lcolocados.");
    }
}
