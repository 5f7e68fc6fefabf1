/*
 * Enforces server rules at block placement, block breaking, player death, right-clicks on blocks
 * and interactions with golems, and offers static helpers that other code calls. Lifecycle
 * handlers run in order: preInit creates the Configuration, init has the proxy load settings and
 * registers this instance on the Forge event bus, serverStart registers commands and starts
 * LimitControl and BlockSpy on a dedicated server only, and serverStopping shuts them down again.
 * canPlayerPlaceBlock and onPlayerBreakBlock build the same key, "block:x:y:z:dimension", so the
 * limit and placer records added at placement are found and removed when the block breaks. The
 * public static fields are shared settings read by these helpers.
 */
package com.brisavio.totalutilities.common;

import com.google.common.primitives.Ints;
import com.brisavio.totalutilities.common.limits.BlockData;
import com.brisavio.totalutilities.common.limits.LimitControl;
import com.brisavio.totalutilities.common.limits.PlayerData;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.network.NetworkMod;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.entity.monster.EntityGolem;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySnowman;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;
import net.minecraftforge.common.Configuration;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeSubscribe;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

@Mod(name = "Total Utilities", modid = "TotalUtilities", version = "2.1", dependencies = "after:IC2; after:AdvancedSolarPanel; after:IC2CA; after:GraviSuite")
@NetworkMod(channels = { "totalUtilities" }, clientSideRequired = true, serverSideRequired = false, packetHandler = PacketHandler.class, connectionHandler = ConnectionHandler.class)
public class TotalUtilities {

    @Mod.Instance
    public static TotalUtilities                              instance;

    @SidedProxy(clientSide = "com.brisavio.totalutilities.client.ClientProxy", serverSide = "com.brisavio.totalutilities.common.CommonProxy")
    public static CommonProxy                                 proxy;

    public static Configuration                               configuration;

    // World name that canChangeWorld compares against with an exact, case-sensitive match; it
    // gates where non-ops may place tile.machineBlock.
    public static String                                      allowedDim          = "minerar";

    // Block ids checked in onPlayerBreakBlock; breaking any of them closes the open screen of
    // every player within 20 blocks.
    public static int[]                                       closeScreenIds      = { 1468, 1471, 3233, 3243, 3131 };

    public static double                                      goldPipeSpeed       = 0.3D;

    public static double                                      laserPower          = 4.0d;

    public static boolean                                     flammableCursedEarth = false;

    public static boolean                                     canCursedEarthSpread = false;

    public static double                                      massEfficiency      = 0.85D;

    public static float                                       graviSuiteBoost     = 0.5F;

    public static float                                       quantumLeggingsBoost = 0.5F;

    public static int                                         mfrDelay            = 2;

    public static int                                         dataSaveTime        = 60;

    // Each entry is either a bare id, which matches every metadata of that block, or "id:meta",
    // which matches one metadata only. Placement, breaking and the wooden-sword lookup all test
    // both forms in the same way, so their keys agree.
    public static String[]                                    spiedBlocks         = new String[] { "54", "146", "452:11", "900:3", "900:7", "975:0", "975:1", "975:2", "975:3",
            "975:4", "975:5" };

    public static boolean                                     dummyAppEngBool     = false;

    // Set in serverStart; while false (before start, or on an integrated server) the limit and
    // BlockSpy bookkeeping is skipped.
    private static boolean                                    isDedicatedServer   = false;

    // Lists the players folder of the current world save and returns the file name, minus ".dat",
    // that equals the argument ignoring case. For example, "steve" returns "Steve" when Steve.dat
    // exists. Returns null when no file matches.
    public static String formatador(String toreformat) {
        File folder = new File(proxy.getMinecraftDir() + "/" + MinecraftServer.getServer().getFolderName() + "/players");
        String[] entries = folder.list();
        String nick = null;

        assert entries != null;
        for (String s : entries) {
            if (s.replace(".dat", "").equalsIgnoreCase(toreformat)) {
                nick = s.replace(".dat", "");
                break;
            }
        }

        return nick;
    }

    // On any server that is not dedicated, every player counts as op. Otherwise the trimmed,
    // lowercased name is looked up in the ops set, so a match depends on that set holding
    // lowercase names.
    public static boolean isOp(final String username) {
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        return !server.isDedicatedServer()
                || server.getConfigurationManager().getOps().contains(username.trim().toLowerCase());
    }

    // Objects.equals makes a null world name return false instead of throwing.
    public static boolean canChangeWorld(World world) {
        return Objects.equals(world.getWorldInfo().getWorldName(), allowedDim);
    }

    // True when the block above is air, or when the block above is not the conveyor; only a
    // conveyor directly on top suppresses the trigger.
    public static boolean shouldTriggerCollidedWithBlock(World world, int x, int y, int z) {
        return world.isAirBlock(x, y + 1, z)
                || !Block.blocksList[world.getBlockId(x, y + 1, z)].getUnlocalizedName().equals("tile.mfr.conveyor");
    }

    public static boolean isSingleStack(ItemStack stack) {
        return stack != null && stack.stackSize == 1;
    }

    // Flags a non-stackable item whose size is anything but 1, such as 0 or 2 of a single tool.
    public static boolean isStackWeird(ItemStack stack) {
        return !stack.isStackable() && stack.stackSize != 1;
    }

    // Creates the tag compound if it is missing and assigns a random uid only once, so later calls
    // keep the uid the stack already has.
    public static void setChiselUID(ItemStack stack) {
        NBTTagCompound nbtTag;
        if ((nbtTag = stack.getTagCompound()) == null) {
            stack.setTagCompound(nbtTag = new NBTTagCompound());
        }
        if (!nbtTag.hasKey("uid")) {
            nbtTag.setInteger("uid", new Random().nextInt());
        }
    }

    // Puts the given stack object into every slot whose tag has the same uid. A missing uid key
    // reads as 0, so two tagged stacks that both lack a uid also match.
    public static void setChiselOnSlot(InventoryPlayer inventory, ItemStack stack) {
        NBTTagCompound nbtTag = stack.getTagCompound();
        for (int i = 0; i < inventory.getSizeInventory(); i++) {
            ItemStack slotStack = inventory.getStackInSlot(i);
            if (slotStack != null && slotStack.getTagCompound() != null && nbtTag != null
                    && nbtTag.getInteger("uid") == slotStack.getTagCompound().getInteger("uid")) {
                inventory.setInventorySlotContents(i, stack);
            }
        }
    }

    // A meta of -1 is looked up as 0; for example, block 12 with meta -1 checks "12:0".
    public static boolean canBuildersWandBuild(int blockId, int meta) {
        return !LimitControl.limitedBlockNames.containsKey(blockId + ":" + (meta == -1 ? 0 : meta));
    }

    // True for click types 2 and 4, or for slot -999, which is a click outside the window.
    public static boolean shouldOverrideSlotClick(int slot, int button, int clickType) {
        return clickType == 2 || clickType == 4 || slot == -999;
    }

    // True when a container other than the player inventory is open and the player moved more than
    // 0.1 blocks since the previous position (squared distance 0.01).
    public static boolean shouldCloseScreen(EntityPlayer player) {
        return player.openContainer != player.inventoryContainer
                && player.getDistanceSq(player.prevPosX, player.prevPosY, player.prevPosZ) > 0.01;
    }

    public static void onPlayerBreakBlock(World world, int x, int y, int z, int blockId, int meta) {
        // Blocks 1503, 1514 and 1516 always use meta 0, so all their variants share one key; for
        // example, 1514 with meta 5 becomes "1514:0".
        final String blockStr = blockId + ":" + (blockId == 1503 || blockId == 1514 || blockId == 1516 ? 0 : meta);
        if (isDedicatedServer) {
            // If block has limit, remove its data
            if (LimitControl.limitedBlockNames.containsKey(blockStr)) {
                // Position key in the same form canPlayerPlaceBlock stores, for example
                // "1514:0:10:64:-3:0".
                final BlockData blockData = LimitControl.getBlockData(blockStr + ":" + x + ":" + y + ":" + z + ":" + world.provider.dimensionId);
                if (blockData != null) {
                    final String owner = blockData.getOwner();
                    if (owner != null && !owner.isEmpty()) {
                        // requireNonNull throws if no player data can be obtained for the recorded
                        // owner, even with the create flag set.
                        LimitControl.removeBlock(Objects.requireNonNull(LimitControl.getPlayerData(owner, true)), blockData);
                    }
                }
            }

            boolean isBlockId = Arrays.asList(spiedBlocks).contains(String.valueOf(blockId));
            boolean isBlockStr = Arrays.asList(spiedBlocks).contains(blockStr);

            if (isBlockId || isBlockStr) {
                // The bare id takes priority in the key whenever it is listed, matching the key
                // used at placement.
                BlockSpy.removeBlock((isBlockId ? blockId : blockStr) + ":" + x + ":" + y + ":" + z + ":" + world.provider.dimensionId);
            }
        }

        // Runs on every server type, outside the dedicated-server check; the box extends 20 blocks
        // in each direction.
        if (Ints.contains(closeScreenIds, blockId)) {
            //noinspection unchecked
            List<EntityPlayer> playersAround = world.getEntitiesWithinAABB(EntityPlayer.class,
                    AxisAlignedBB.getBoundingBox(x - 20, y - 20, z - 20, x + 20, y + 20, z + 20));
            for (EntityPlayer player : playersAround) {
                player.closeScreen();
            }
        }
    }

    // Called after a placement attempt. When nothing was placed, or the call is client-side or not
    // on a dedicated server, it returns hasPlaced unchanged. Otherwise it works out where the
    // block actually landed, applies the owner tag, world and limit rules, and undoes a refused
    // placement.
    public static boolean canPlayerPlaceBlock(final ItemStack stack, final EntityPlayer player, final World world, final int oldBlockId,
            final int x, final int y, final int z, int side, final float hitX, final float hitY, final float hitZ, final boolean hasPlaced) {
        if (hasPlaced && isDedicatedServer && !world.isRemote) {
            int y2 = y, x2 = x, z2 = z;
            // Placement coordinates follow the vanilla item-block rules. A snow layer with layer
            // bits 0, vines, tall grass, dead bushes and replaceable blocks are placed into, so
            // the clicked position stays. Any other block offsets the position by the clicked
            // side: 0 is y-1, 1 is y+1, 2 is z-1, 3 is z+1, 4 is x-1 and 5 is x+1. For example,
            // clicking the top (side 1) of stone at 5,64,5 places at 5,65,5.
            if (oldBlockId == Block.snow.blockID && (world.getBlockMetadata(x, y2, z2) & 7) < 1) {
                side = 1;
            } else if (oldBlockId != Block.vine.blockID && oldBlockId != Block.tallGrass.blockID && oldBlockId != Block.deadBush.blockID
                    && (Block.blocksList[oldBlockId] == null || !Block.blocksList[oldBlockId].isBlockReplaceable(world, x, y2, z2))) {
                if (side == 0) {
                    --y2;
                }
                if (side == 1) {
                    ++y2;
                }
                if (side == 2) {
                    --z2;
                }
                if (side == 3) {
                    ++z2;
                }
                if (side == 4) {
                    --x2;
                }
                if (side == 5) {
                    ++x2;
                }
            }
            boolean canPlace = true;
            // The key is built from the item id and the item's metadata for its damage value, so
            // limits match only when the item id equals the placed block id.
            final int blockId = stack.itemID, meta = stack.getItem().getMetadata(stack.getItemDamage());
            final String blockStr = blockId + ":" + meta;
            final String username = player.username;

            if (stack.hasTagCompound() && stack.getTagCompound().hasKey("owner")) {
                final String owner = stack.getTagCompound().getString("owner");
                // A stack tagged with an owner can only be placed by that player; for anyone else
                // the placement is undone and the tag is kept.
                canPlace = username.equals(owner);
            }

            // Non-ops may place tile.machineBlock only in the world named allowedDim, and only
            // when the owner check above passed.
            if ("tile.machineBlock".equals(stack.getItemName()) && !isOp(username)) {
                canPlace = canPlace && canChangeWorld(world);
            }

            if (canPlace) {
                // Only keys listed in limitedBlockNames are counted; the player record is created
                // on demand.
                if (LimitControl.limitedBlockNames.containsKey(blockStr)) {
                    final PlayerData playerData = LimitControl.getPlayerData(username, true);
                    assert playerData != null;
                    // Staff has no limits
                    if (playerData.getRank() != EnumPlayerRanks.STAFF.getId()) {
                        canPlace = !playerData.hasReachedLimit(blockStr);
                        if (canPlace) {
                            // The block is recorded before the remaining count is read, so the
                            // message reports the count left after this placement.
                            LimitControl.addBlock(playerData, new BlockData(blockId, meta, x2, y2, z2, world.provider.dimensionId, username));
                            int remaining = playerData.getRemaining(blockStr);
                            player.addChatMessage(EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "[" + EnumChatFormatting.GOLD + ""
                                    + EnumChatFormatting.BOLD + "TTC" + EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "] "
                                    + EnumChatFormatting.WHITE + "" + EnumChatFormatting.BOLD + "Você colocou "
                                    + EnumChatFormatting.BLUE + "" + EnumChatFormatting.BOLD + LimitControl.limitedBlockNames.get(blockStr)
                                    + EnumChatFormatting.WHITE + "" + EnumChatFormatting.BOLD + ". "
                                    + (remaining > 0 ? "Você ainda pode colocar " + EnumChatFormatting.BLUE + "" + EnumChatFormatting.BOLD
                                            + remaining
                                    : EnumChatFormatting.DARK_RED + "" + EnumChatFormatting.BOLD + "Você não pode mais colocar esse tipo de bloco")
                                    + EnumChatFormatting.WHITE + "" + EnumChatFormatting.BOLD + ".");
                        } else {
                            // The placement has already used up one item, so the block is removed
                            // and the stack grows by one to refund it. The inventory is then
                            // synced so the client sees the refund.
                            world.setBlockToAir(x2, y2, z2);
                            stack.stackSize++;
                            updatePlayerInventory(player);
                            player.addChatMessage(EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "[" + EnumChatFormatting.GOLD + ""
                                    + EnumChatFormatting.BOLD + "TTC" + EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "] "
                                    + EnumChatFormatting.RED + "" + EnumChatFormatting.BOLD
                                    + "Você atingiu seu limite para esse bloco, que é " + EnumChatFormatting.GOLD + "" + EnumChatFormatting.BOLD
                                    + LimitControl.getLimitForBlock(blockStr, playerData.getRank()) + EnumChatFormatting.WHITE + ""
                                    + EnumChatFormatting.BOLD + ".");
                        }
                    }
                }
                // BlockSpy records a placer only when the placement stands.
                if (canPlace) {
                    /* BlockSpy */
                    boolean isBlockId = Arrays.asList(spiedBlocks).contains(String.valueOf(blockId));
                    boolean isBlockStr = Arrays.asList(spiedBlocks).contains(blockStr);

                    if (isBlockId || isBlockStr) {
                        BlockSpy.addBlock(
                                (isBlockId ? blockId : blockStr) + ":" + x2 + ":" + y2 + ":" + z2 + ":" + world.provider.dimensionId, username);
                    }
                }
            } else {
                // Same undo as for a reached limit: clear the block, refund one item, then sync.
                world.setBlockToAir(x2, y2, z2);
                stack.stackSize++;
                updatePlayerInventory(player);
            }
            return canPlace;
        }
        return hasPlaced;
    }

    // Marks the inventory as changed and, for a server-side player, sends a full inventory sync so
    // the client shows stack changes made here.
    public static void updatePlayerInventory(final EntityPlayer player) {
        player.inventory.onInventoryChanged();
        if (player instanceof EntityPlayerMP) {
            ((EntityPlayerMP) player).mcServer.getConfigurationManager().syncPlayerInventory((EntityPlayerMP) player);
        }
    }

    @Mod.PreInit
    public void preInit(FMLPreInitializationEvent event) {
        File config = event.getSuggestedConfigurationFile();
        // Only creates the Configuration; the proxy reads values from it later, in init.
        configuration = new Configuration(config);
    }

    @Mod.Init
    public void init(FMLInitializationEvent event) {
        proxy.loadConfiguration();
        // Registering this instance is what makes the @ForgeSubscribe handlers below receive
        // events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Mod.PostInit
    public void postInit(FMLPostInitializationEvent event) {
        // Post-init runs after every mod's init, so recipes from other mods already exist when
        // this runs.
        RecipeHandler.INSTANCE.initRecipesFuckery();
    }

    @Mod.ServerStarting
    public void serverStart(FMLServerStartingEvent event) {
        event.registerServerCommand(new CommandWaypoints());
        event.registerServerCommand(new CommandGetDimension());
        event.registerServerCommand(new CommandPlayerRank());
        event.registerServerCommand(new CommandLimit());
        event.registerServerCommand(new CommandResetLimit());
        event.registerServerCommand(new CommandTLocation());
        event.registerServerCommand(new CommandSetLimit());
        // A null server also counts as not dedicated, and then no limit or spy data is loaded.
        isDedicatedServer = event.getServer() != null && event.getServer().isDedicatedServer();
        if (isDedicatedServer) {
            LimitControl.initialize();
            BlockSpy.initialize();
        }
    }

    @Mod.ServerStopping
    public void serverStopping(FMLServerStoppingEvent event) {
        // Shuts down only what serverStart initialized.
        if (isDedicatedServer) {
            LimitControl.shutdown();
            BlockSpy.shutdown();
        }
    }

    @ForgeSubscribe
    public void onPlayerDeath(LivingDeathEvent event) {
        // Clears the whole tag of cropnalyzer and chisel stacks in the main inventory on death,
        // server side only. A cleared chisel loses its uid, so setChiselOnSlot no longer matches
        // it.
        if (event.entityLiving instanceof EntityPlayer && !event.entityLiving.worldObj.isRemote) {
            EntityPlayer player = (EntityPlayer) event.entityLiving;
            for (int i = 0; i < player.inventory.mainInventory.length; i++) {
                ItemStack stack = player.inventory.mainInventory[i];
                if (stack != null && ("itemCropnalyzer".equals(stack.getItemName())
                        || "item.info.jbcs.minecraft.chisel.ItemChisel".equals(stack.getItemName()))) {
                    stack.stackTagCompound = null;
                }
            }
        }
    }

    @ForgeSubscribe
    public void onBlockInteract(PlayerInteractEvent event) {
        if (!event.entityPlayer.worldObj.isRemote && event.action == PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
            final EntityPlayer player = event.entityPlayer;
            final World world = player.worldObj;
            final int blockId = world.getBlockId(event.x, event.y, event.z);
            final int meta = world.getBlockMetadata(event.x, event.y, event.z);
            final String blockStr = blockId + ":" + meta;
            final Container container = player.openContainer;

            /* BlockSpy */
            if (isOp(player.username) && player.getHeldItem() != null && player.getHeldItem().getItem() instanceof ItemSword) {
                final ItemSword item = (ItemSword) player.getHeldItem().getItem();
                if ("wood".equalsIgnoreCase(item.getToolMaterialName())) {
                    boolean isBlockId = Arrays.asList(spiedBlocks).contains(String.valueOf(blockId));
                    boolean isBlockStr = Arrays.asList(spiedBlocks).contains(blockStr);

                    if (isBlockId || isBlockStr) {
                        String owner = BlockSpy.getBlockPlacer(
                                (isBlockId ? blockId : blockStr) + ":" + event.x + ":" + event.y + ":" + event.z + ":" + world.provider.dimensionId);
                        player.addChatMessage(EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "[" + EnumChatFormatting.GOLD + ""
                                + EnumChatFormatting.BOLD + "TTC" + EnumChatFormatting.GRAY + "" + EnumChatFormatting.BOLD + "] "
                                + EnumChatFormatting.WHITE + "" + EnumChatFormatting.BOLD
                                + (owner != null ? "O Dono deste bloco é " + EnumChatFormatting.GOLD + "" + EnumChatFormatting.BOLD + owner
                                        : "Não há informações sobre o dono deste bloco")
                                + ".");
                    }
                }
            }

            // Cancels the click when block 2409 is clicked while the arcane workbench container is
            // open, or block 2412 while the infusion workbench container is open. The isCanceled
            // guard means an event that is already cancelled is never reset to false.
            if (container != null && !event.isCanceled()) {
                event.setCanceled((blockId == 2409 && "thaumcraft.common.container.ContainerArcaneWorkbench".equals(container.getClass().getName()) || blockId == 2412 && "thaumcraft.common.container.ContainerInfusionWorkbench".equals(container.getClass().getName())));
            }
        }
    }

    @ForgeSubscribe
    public void onInteractWithGolem(EntityInteractEvent event) {
        // Applies only to golems other than iron golems and snow golems; players who are not the
        // owner cannot interact with them.
        if (event.target instanceof EntityGolem && !event.target.worldObj.isRemote) {
            EntityGolem golem = (EntityGolem) event.target;
            if (!(golem instanceof EntityIronGolem) && !(golem instanceof EntitySnowman)) {
                event.setCanceled(!isGolemOwner(event.entityPlayer, golem));
            }
        }
    }

    @ForgeSubscribe
    public void onAttackGolem(LivingAttackEvent event) {
        if (event.entity instanceof EntityGolem && !event.entity.worldObj.isRemote) {
            EntityGolem golem = (EntityGolem) event.entity;
            if (!(golem instanceof EntityIronGolem) && !(golem instanceof EntitySnowman)) {
                // Cancels every attack unless it comes from a player who owns the golem, so damage
                // from non-player sources is also blocked.
                event.setCanceled(!(event.source.getEntity() instanceof EntityPlayer) || !isGolemOwner((EntityPlayer) event.source.getEntity(), golem));
            }
        }
    }

    //Make sure the player is the golem owner, if any
    private boolean isGolemOwner(final EntityPlayer player, EntityGolem golem) {
        // Ops always pass; anyone else must match the string in data watcher slot 17 exactly.
        return isOp(player.username) || golem.getDataWatcher() != null && player.username.equals(golem.getDataWatcher().getWatchableObjectString(17));
    }
}
