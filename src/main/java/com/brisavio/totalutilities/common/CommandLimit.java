/*
 * Command that shows block placement limits and lets operators change them. With no arguments, the
 * sender sees their own limits. An operator can name another player to see that player's limits,
 * or use change to set the limit for a block id, meta and rank through LimitControl. Each listed
 * line pairs a limited block's display name with the rank's limit and the count that player has
 * placed.
 */
package com.brisavio.totalutilities.common;

import com.brisavio.totalutilities.common.limits.LimitControl;
import com.brisavio.totalutilities.common.limits.PlayerData;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumChatFormatting;

public class CommandLimit extends CommandBase {
    @Override
    public boolean canCommandSenderUseCommand(ICommandSender icommandsender) {
        // Anyone may run the command; the operator check is made inside processCommand, for the
        // forms that take arguments.
        return true;
    }

    @Override
    public String getCommandName() {
        return "totalLimit";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/totalLimit OR /totalLimit <player username> OR /totalLimit change <blockid> <meta> <rank> <limit>";
    }

    @Override
    public List getCommandAliases() {
        return Arrays.asList(new String[]{"tlimit","totallimit"});
    }

    public void processCommand(ICommandSender sender, String[] args) {
        if (args.length == 0) {
            printLimits(sender, sender.getCommandSenderName());
        } else {
            // Passing any argument makes the command operator-only, both for viewing another
            // player and for change.
            if (TotalUtilities.isOp(sender.getCommandSenderName())) {
                if (args[0].equals("change")) {
                    if (args.length == 5) {
                        // A non-numeric argument makes Integer.parseInt throw
                        // NumberFormatException.
                        int blockId = Integer.parseInt(args[1]);
                        int meta = Integer.parseInt(args[2]);
                        int rank = Integer.parseInt(args[3]);
                        int limit = Integer.parseInt(args[4]);
                        if (LimitControl.reloadLimits(blockId, meta, rank, limit)) {
                            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lLimites modificados com sucesso.");
                        } else {
                            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lAlgo deu errado. Verifique o log para obter mais informações.");
                        }
                    } else {
                        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lVoce precisa especificar §6§lbloco meta rank e limite §f§lpara usar esse comando.");
                    }
                } else {
                    // A null from formatador is treated as a player that does not exist; otherwise
                    // the returned name is the one looked up.
                    String player = TotalUtilities.formatador(args[0]);
                    if (player != null) {
                        printLimits(sender, player);
                        return;
                    }
                    sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existente");
                }
            } else {
                sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lVoce nao tem permissão.");
            }

        }
    }

    private void printLimits(ICommandSender sender, String player) {
        // Passing false asks for existing data only; a player without data is shown the Player rank
        // and zero placed blocks.
        PlayerData playerData = LimitControl.getPlayerData(player, false);
        // The header reads Seus Limites when the sender asks about their own name, and names the
        // player otherwise.
        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§l" + (sender.getCommandSenderName().equals(player) ? "Seus Limites " : "Os Limites do player §6§l" + player) + " são:");
        for (String blockStr : LimitControl.limitedBlockNames.keySet()) {
            int limit = LimitControl.getLimitForBlock(blockStr, playerData != null ? playerData.getRank() : EnumPlayerRanks.PLAYER.getId());
            // A limit of 0 for the rank hides that block from the listing.
            if (limit != 0)
                sender.sendChatToPlayer(EnumChatFormatting.BLUE + LimitControl.limitedBlockNames.get(blockStr) + EnumChatFormatting.AQUA + " - Max: " + limit + " / Colocados: " + (playerData != null ? playerData.getPlaced(blockStr) : 0));
        }
    }

    public List addTabCompletionOptions(ICommandSender sender, String[] args) {
        // Every argument position is completed against all online usernames.
        return getListOfStringsMatchingLastWord(args, MinecraftServer.getServer().getAllUsernames());
    }

    /**
     * Marks the argument at index 1 as a username.
     */
    public boolean isUsernameIndex(String[] args, int i) {
        return i == 1;
    }
}
