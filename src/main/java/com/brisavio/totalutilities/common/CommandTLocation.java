/*
 * Lists in chat the limited blocks one player owns. Without an argument that player is the sender;
 * with one it is the named player, which only an op may ask for. The name goes through
 * TotalUtilities.formatador, then every BlockData in LimitControl.blockDataMap is scanned. Each
 * entry whose owner equals that name is printed with its limited-block name, coordinates and
 * world.
 */
package com.brisavio.totalutilities.common;

import com.brisavio.totalutilities.common.limits.BlockData;
import com.brisavio.totalutilities.common.limits.LimitControl;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

public class CommandTLocation extends CommandBase {
    @Override
    public boolean canCommandSenderUseCommand(ICommandSender icommandsender) {
        // Anyone may see their own blocks; another player's are checked for op inside processCommand.
        return true;
    }

    @Override
    public String getCommandName() {
        return "tlocation";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/tlocation OR /tlocation <player username>";
    }

    public void processCommand(ICommandSender sender, String[] args) {
        // Any argument needs op, even one that names the sender; arguments after the first are
        // ignored.
        if (args.length > 0 && !TotalUtilities.isOp(sender.getCommandSenderName())) {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lVoce nao tem permissão.");
            return;
        }
        String player = TotalUtilities.formatador(args.length > 0 ? args[0] : sender.getCommandSenderName());
        // A null from formatador ends the command as an unknown player, before the scan starts.
        if (player == null) {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
            return;
        }
        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lBlocos limitados de §6§l" + player + "§f§l:");
        int found = 0;
        // The whole map is scanned on every call, so the cost grows with the number of limited
        // blocks on the server, and lines come out in the map's iteration order.
        for (BlockData blockData : LimitControl.blockDataMap.values()) {
            if (player.equals(blockData.getOwner())) {
                // DimensionManager.getWorld gives null for a dimension that is not loaded now; the
                // line below then prints the raw dimension id in place of the world name.
                World world = DimensionManager.getWorld(blockData.getDimension());
                sender.sendChatToPlayer(EnumChatFormatting.BLUE + LimitControl.limitedBlockNames.get(blockData.getIdAndMeta()) + EnumChatFormatting.AQUA
                        + " - " + blockData.getX() + " " + blockData.getY() + " " + blockData.getZ() + " - "
                        + (world != null ? world.getWorldInfo().getWorldName() : String.valueOf(blockData.getDimension())));
                found++;
            }
        }
        // found only decides whether this empty-list message is sent.
        if (found == 0) {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lNenhum bloco limitado encontrado.");
        }
    }
}
