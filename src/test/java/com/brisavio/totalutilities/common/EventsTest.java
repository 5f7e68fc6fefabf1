/*
 * Posts Forge events straight onto the bus and checks how the mod's handlers answer on one server
 * shared by the class. An op right-clicking with a wooden sword is told who placed a spied block.
 * Clicks on one block id are cancelled while a particular container is open. Golems carrying an
 * owner name refuse other players. Death strips the tag from certain named items. post returns the
 * bus result, which is true when a handler cancelled the event.
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.minecraft.entity.monster.EntityGolem;
import net.minecraft.entity.monster.EntityIronGolem;
import net.minecraft.entity.monster.EntitySnowman;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import thaumcraft.common.container.ContainerArcaneWorkbench;

/**
 * The events the game posts, handled by TotalUtilities on the stand-in dedicated server,
 * where Admin is an op (ops.txt holds "admin").
 */
public class EventsTest {
    private static final String TTC = "§7§l[§6§lTTC§7§l] §f§l";
    private static DedicatedServer server;

    /** A modded golem, as Thaumcraft's: its owner's name in data watcher slot 17. */
    static class OwnedGolem extends EntityGolem {
        OwnedGolem(World world, String owner) {
            super(world);
            // The handlers read the owner from this slot, so the string set here decides who may
            // use and hurt the golem.
            dataWatcher.addObject(17, owner);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start(TestServer.folder("ops.txt", "admin"), DedicatedServer.MODS);
    }

    private static boolean post(Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    /** The player right-clicks the block at x y z holding the stack; whether the click was cancelled. */
    private static boolean rightClick(EntityPlayer player, ItemStack held, int x, int y, int z) {
        // Puts the stack in the selected hotbar slot so the handler sees it as the held item; null
        // empties the hand.
        player.inventory.setInventorySlotContents(player.inventory.currentItem, held);
        return post(new PlayerInteractEvent(player, PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK, x, y, z, 1));
    }

    @Test
    public void opWithWoodenSwordIsToldWhoPlacedASpiedBlock() {
        // The block lands one above the clicked spot, at 10 65 10, and bob is recorded as its
        // placer.
        TestServer.run(server, "bob place 54:0 10 64 10 1");
        EntityPlayerMP admin = server.join("Admin");
        // Set directly rather than placed by a player, so no placer is recorded for this block.
        admin.worldObj.setBlock(12, 64, 10, 54, 0, 3);
        TestServer.printed();
        rightClick(admin, new ItemStack(Item.swordWood), 10, 65, 10);
        assertTrue(TestServer.printed().contains("[Admin] " + TTC + "O Dono deste bloco é §6§lbob."));
        rightClick(admin, new ItemStack(Item.swordWood), 12, 64, 10);
        assertTrue(TestServer.printed().contains("[Admin] " + TTC + "Não há informações sobre o dono deste bloco."));
    }

    @Test
    public void spyAnswersOnlyOpsHoldingASwordAndKnowsIdMetaEntries() {
        TestServer.run(server, "bob place 900:3 20 64 10 1", "bob place 900:0 22 64 10 1");
        EntityPlayerMP admin = server.join("Admin");
        EntityPlayerMP carl = server.join("carl");
        TestServer.printed();
        // Nothing prints for these three clicks: carl is not an op, a diamond is not a wooden
        // sword, and 900:0 is not spied although 900:3 is.
        rightClick(carl, new ItemStack(Item.swordWood), 20, 65, 10);
        rightClick(admin, new ItemStack(Item.diamond), 20, 65, 10);
        rightClick(admin, new ItemStack(Item.swordWood), 22, 65, 10);
        assertEquals("", TestServer.printed());
        rightClick(admin, new ItemStack(Item.swordWood), 20, 65, 10);
        assertTrue(TestServer.printed().contains("[Admin] " + TTC + "O Dono deste bloco é §6§lbob."));
    }

    @Test
    public void clickOnArcaneWorkbenchIsCancelledOnlyWithItsScreenOpen() {
        EntityPlayerMP player = server.join("dave");
        // Two different block ids side by side; only clicks on 2409 can be cancelled.
        player.worldObj.setBlock(30, 64, 10, 2409, 0, 3);
        player.worldObj.setBlock(32, 64, 10, 2412, 0, 3);
        // With this container open, clicking 2409 is cancelled while 2412 is not.
        player.openContainer = new ContainerArcaneWorkbench();
        assertTrue(rightClick(player, null, 30, 64, 10));
        assertFalse(rightClick(player, null, 32, 64, 10));
        // A plain container open, or the screen closed, lets the click through again.
        player.openContainer = new Container();
        assertFalse(rightClick(player, null, 30, 64, 10));
        player.closeScreen();
        assertFalse(rightClick(player, null, 30, 64, 10));
    }

    @Test
    public void golemsAreUsedAndHurtOnlyByTheirOwnerOrAnOp() {
        EntityPlayerMP stranger = server.join("frank");
        World world = stranger.worldObj;
        EntityGolem golem = new OwnedGolem(world, "erin");
        // A stranger can neither interact with nor hurt erin's golem, and even damage not from a
        // player is cancelled.
        assertTrue(post(new EntityInteractEvent(stranger, golem)));
        assertTrue(post(new LivingAttackEvent(golem, DamageSource.causePlayerDamage(stranger), 1)));
        assertTrue(post(new LivingAttackEvent(golem, DamageSource.generic, 1)));
        // The owner by name and an op both pass.
        for (EntityPlayer player : new EntityPlayer[] { server.join("erin"), server.join("Admin") }) {
            assertFalse(post(new EntityInteractEvent(player, golem)));
            assertFalse(post(new LivingAttackEvent(golem, DamageSource.causePlayerDamage(player), 1)));
        }
        // Vanilla golems hold no owner string and are left alone.
        for (EntityGolem vanilla : new EntityGolem[] { new EntityIronGolem(world), new EntitySnowman(world) }) {
            assertFalse(post(new EntityInteractEvent(stranger, vanilla)));
            assertFalse(post(new LivingAttackEvent(vanilla, DamageSource.generic, 1)));
        }
    }

    /** A tagged stack of a new item that names itself as the mods' items do. */
    private static ItemStack taggedStack(int id, final String name) {
        // Anonymous item whose getUnlocalizedName returns the given string as is, so the test
        // chooses the exact name the handler compares.
        ItemStack stack = new ItemStack(new Item(id) {
            @Override
            public String getUnlocalizedName() {
                return name;
            }
        });
        stack.setTagCompound(new NBTTagCompound());
        return stack;
    }

    @Test
    public void deathWipesTheNbtOfCropnalyzersAndChiselsOnly() {
        EntityPlayerMP player = server.join("gina");
        // The plain "itemCropnalyzer" is wiped, but the "item."-prefixed form below is not. The
        // chisel is matched by its full dotted name.
        ItemStack cropnalyzer = taggedStack(5000, "itemCropnalyzer");
        ItemStack other = taggedStack(5001, "item.itemCropnalyzer");
        ItemStack chisel = taggedStack(5002, "item.info.jbcs.minecraft.chisel.ItemChisel");
        NBTTagCompound otherTag = other.getTagCompound();
        player.inventory.setInventorySlotContents(0, cropnalyzer);
        player.inventory.setInventorySlotContents(1, other);
        // Slot 35 is the last main-inventory slot, so the wipe reaches the end of the inventory.
        player.inventory.setInventorySlotContents(35, chisel);
        post(new LivingDeathEvent(player, DamageSource.generic));
        assertNull(cropnalyzer.getTagCompound());
        assertNull(chisel.getTagCompound());
        // assertSame shows the untouched stack keeps its very same tag object.
        assertSame(otherTag, other.getTagCompound());
    }
}
