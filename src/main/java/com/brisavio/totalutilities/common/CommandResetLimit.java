/*
 * Operator command that deletes tracked limited blocks in one world. Each matching BlockData is
 * removed from LimitControl, and the block at its stored coordinates has its type id set to 0
 * through Bukkit. The all form matches every tracked block in the named world, while the other
 * form matches only one block id and meta; either can be narrowed to one owner. Each run first
 * scans blockDataMap, collecting matches and their positions, then removes the records, then
 * clears the blocks, so removeBlock is never called while the map's values are being iterated.
 */
package com.brisavio.totalutilities.common;

import com.brisavio.totalutilities.common.limits.BlockData;
import com.brisavio.totalutilities.common.limits.LimitControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.common.DimensionManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class CommandResetLimit extends CommandBase {
    @Override
    public boolean canCommandSenderUseCommand(ICommandSender sender) {
        // Only senders whose name passes TotalUtilities.isOp may run it.
        return TotalUtilities.isOp(sender.getCommandSenderName());
    }

    @Override
    public String getCommandName() {
        return "totalReset";
    }

    @Override
    public String getCommandUsage(ICommandSender icommandsender) {
        return "/totalReset <blockId> <meta> <dimension> OR /totalReset <blockId> <meta> <dimension> <player username>";
    }

    @Override
    public List getCommandAliases() {
        return Arrays.asList(new String[] { "tReset", "tRst", "trst" });
    }

    public void processCommand(final ICommandSender sender, final String[] args) {
        // "all <dimension>" needs two arguments, the other forms at least three.
        if(args.length > 2 || (args.length > 1 && Objects.equals(args[0], "all"))) {
            // The owner filter is read from args[2], then from args[3] when present, so the later
            // one wins. For example, /trst all <world> <name> filters on args[2], and /trst 54 0
            // <world> <name> filters on args[3]. The id form only applies the filter when args[3]
            // exists.
            String player = "";
            if(args.length > 2 && args[2] != null){
                player = TotalUtilities.formatador(args[2]);
            }
            if (args.length > 3  && args[3] != null) {
                player = TotalUtilities.formatador(args[3]);
            }
            if (Objects.equals(args[0], "all")) {
                // World names are lower-cased on both sides of the comparison, so the argument is
                // case-insensitive.
                String worldName = args[1].toLowerCase();
                List<BlockData> toRemove = new ArrayList<>();
                List<String> positionsToClear = new ArrayList<>();
                for (BlockData blockData : LimitControl.blockDataMap.values()) {
                    if (args.length > 2  && args[2] != null) {
                        // A null from formatador stops the command with a missing-player message
                        // before anything is removed.
                        if (player == null)  {
                            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
                            return;
                        } else {
                            if (!player.equals(blockData.getOwner())) {
                                continue;
                            }
                        }
                    }
                    // Worlds are matched by lower-cased name; blocks in a dimension that is
                    // not loaded are skipped.
                    if (DimensionManager.getWorld(blockData.getDimension()) == null
                            || !DimensionManager.getWorld(blockData.getDimension()).getWorldInfo().getWorldName().toLowerCase().equals(worldName)) {
                        continue;
                    }

                    toRemove.add(blockData);
                    // The position is kept as x, y, z and dimension joined by spaces, for example
                    // 10 64 -3 0, and split back apart when the block is cleared.
                    positionsToClear.add(blockData.getX() + " " + blockData.getY() + " " + blockData.getZ() + " " + blockData.getDimension());
                }

                for (BlockData blockData : toRemove) {
                    // As when a block breaks, an owner with no loaded player data gets a
                    // record, so removeBlock is given a value.
                    LimitControl.removeBlock(Objects.requireNonNull(LimitControl.getPlayerData(blockData.getOwner(), true)), blockData);
                }

                for (String position : positionsToClear) {
                    String[] coordinates = position.split(" ");
                    // The world name is looked up again from the dimension id and passed to
                    // Bukkit.getWorld; that dimension was loaded when the entry matched during the
                    // scan.
                    Location location = new Location(Bukkit.getWorld(DimensionManager.getWorld(Integer.parseInt(coordinates[3])).getWorldInfo().getWorldName()), Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2]));
                    location.getBlock().setTypeId(0);
                }

                sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lItens apagados da DIM: " + worldName);
                return;
            }

            // In the id form, args[0] is the block id, args[1] the meta and args[2] the world
            // name; a non-numeric id or meta makes parseInt throw.
            int blockId = Integer.parseInt(args[0]);
            int meta = Integer.parseInt(args[1]);
            String worldName = args[2].toLowerCase();
            List<BlockData> toRemove = new ArrayList<>();
            List<String> positionsToClear = new ArrayList<>();
            for (BlockData blockData : LimitControl.blockDataMap.values()) {
                if (args.length > 3 && args[3] != null) {
                    if (player == null) {
                        sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lPlayer não existe!");
                        return;
                    } else {
                        if (!player.equals(blockData.getOwner())) {
                            continue;
                        }
                    }
                }

                // An entry matches only when its id, meta and lower-cased world name all agree and
                // its dimension is loaded.
                if (blockData.getBlockId() == blockId && blockData.getMetadata() == meta && DimensionManager.getWorld(blockData.getDimension()) != null
                        && DimensionManager.getWorld(blockData.getDimension()).getWorldInfo().getWorldName().toLowerCase().equals(worldName)) {
                    toRemove.add(blockData);
                    positionsToClear.add(blockData.getX() + " " + blockData.getY() + " " + blockData.getZ() + " " + blockData.getDimension());
                }
            }

            for (BlockData blockData : toRemove) {
                // This is the same removal as the all form: player data is fetched with creation
                // enabled, so removeBlock gets a non-null owner record, or requireNonNull throws.
                LimitControl.removeBlock(Objects.requireNonNull(LimitControl.getPlayerData(blockData.getOwner(), true)), blockData);
            }

            for (String position : positionsToClear) {
                String[] coordinates = position.split(" ");
                Location location = new Location(Bukkit.getWorld(DimensionManager.getWorld(Integer.parseInt(coordinates[3])).getWorldInfo().getWorldName()), Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2]));
                location.getBlock().setTypeId(0);
            }

            // The block's display name is looked up by the key id:meta, for example 54:0.
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §f§lLimites redefinidos com sucesso para " + LimitControl.limitedBlockNames.get(blockId + ":" + meta) + ".");
        } else {
            sender.sendChatToPlayer("§7§l[§6§lTTC§7§l] §c§lUso incorreto do comando, use /trst bloco meta dimensão player.");
        }
    }
}
