/*
 * Chat command tudimension that tells the sending player the name of the world they are in and
 * their dimension ID. It uses getCommandSenderAsPlayer, which rejects senders that are not
 * players.
 */
package com.brisavio.totalutilities.common;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;

public class CommandGetDimension extends CommandBase {

    @Override
    public String getCommandName() {
        return "tudimension";
    }

    public void processCommand(ICommandSender sender, String[] args) {
        EntityPlayerMP player = getCommandSenderAsPlayer(sender);
        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lVocê está na dim com nome §a§l" + player.worldObj.getWorldInfo().getWorldName() + " §f§lID: §a§l" + player.dimension);
    }
}
