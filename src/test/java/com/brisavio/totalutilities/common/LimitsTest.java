/*
 * Exercises placement limits on a server shared by the class, whose PLAYER.cfg allows two of 975:3
 * and one of 1503:0. Placements run as "<player> place id:meta x y z face", putting the block one
 * above the target, and breaks as "<player> break x y z". Tests check world block ids, counts in
 * LimitControl, and BlockSpy placers keyed "id:x:y:z:dim" or "id:meta:x:y:z:dim".
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brisavio.totalutilities.common.limits.LimitControl;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class LimitsTest {
    private static DedicatedServer server;
    private static World world;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start(TestServer.folder("ops.txt", "admin", "mods/limitControl/PLAYER.cfg", "975:3 2\n1503:0 1\n"), DedicatedServer.MODS);
        world = DimensionManager.getWorld(0);
    }

    private static String run(String... lines) {
        return TestServer.run(server, lines);
    }

    @Test
    public void placementIsCountedPerPlayerAndRankAndRolledBackAtTheLimit() {
        // The first placement reports one left of the two allowed.
        assertTrue(run("alice place 975:3 0 64 0 1").contains("[alice] §7§l[§6§lTTC§7§l] §f§lVocê colocou §9§ltile.block975§f§l. "
                + "Você ainda pode colocar §9§l1§f§l."));
        assertTrue(run("alice place 975:3 1 64 0 1").contains("§4§lVocê não pode mais colocar esse tipo de bloco"));
        // The third placement is refused: the spot stays air, the held stack is back at 64, and
        // the second block stays put.
        assertTrue(run("alice place 975:3 2 64 0 1").contains("[alice] §7§l[§6§lTTC§7§l] §c§lVocê atingiu seu limite para esse bloco, que é §6§l2"));
        assertEquals(0, world.getBlockId(2, 65, 0));
        assertEquals(64, server.join("alice").getHeldItem().stackSize);
        assertEquals(975, world.getBlockId(1, 65, 0));

        server.join("bruno");
        // At rank 3 three placements pass with no mod message, and the third block stands.
        run("/totalRank bruno 3");
        String staff = run("bruno place 975:3 0 64 5 1", "bruno place 975:3 1 64 5 1", "bruno place 975:3 2 64 5 1");
        assertFalse(staff, staff.contains("TTC"));
        assertEquals(975, world.getBlockId(2, 65, 5));
    }

    @Test
    public void ownerTaggedStacksAndMachineBlocksAreRefusedToOthers() {
        EntityPlayerMP carla = server.join("carla");
        ItemStack tagged = new ItemStack(54, 64, 0);
        tagged.setTagCompound(new NBTTagCompound());
        tagged.getTagCompound().setString("owner", "daniel");
        // A stack whose tag names another owner fails twice in a row, and keeps its 64 count and
        // its owner tag.
        for (int i = 0; i < 2; i++) {
            assertFalse(tagged.tryPlaceItemIntoWorld(carla, world, 0, 64, 10, 1, 0.5F, 0.5F, 0.5F));
        }
        assertEquals(0, world.getBlockId(0, 65, 10));
        assertEquals("daniel", tagged.getTagCompound().getString("owner"));
        assertEquals(64, tagged.stackSize);

        // Registers id 250 under the name machineBlock, which the mod then treats as restricted.
        new Block(250, "machineBlock", false);
        // carla cannot place it in the default world, but admin can, and so can carla in minerar
        // (dimension 2).
        run("carla place 250:0 1 64 10 1", "admin place 250:0 2 64 10 1", "carla world minerar", "carla place 250:0 3 64 10 1");
        assertEquals(0, world.getBlockId(1, 65, 10));
        assertEquals(250, world.getBlockId(2, 65, 10));
        World minerar = DimensionManager.getWorld(2);
        assertEquals(250, minerar.getBlockId(3, 65, 10));
        ItemStack taggedMachine = new ItemStack(250, 1, 0);
        // The tagged stack shares the owner tag naming daniel, and that still refuses carla in
        // minerar.
        taggedMachine.setTagCompound(tagged.getTagCompound());
        assertFalse(taggedMachine.tryPlaceItemIntoWorld(carla, minerar, 4, 64, 10, 1, 0.5F, 0.5F, 0.5F));
        assertEquals(0, minerar.getBlockId(4, 65, 10));
    }

    @Test
    public void breakingFreesTheOwnersSlotAndClosesNearbyScreens() {
        run("eva place 975:3 0 64 20 1", "eva place 975:3 1 64 20 1", "eva place 54:0 2 64 20 1");
        assertEquals("eva", BlockSpy.getBlockPlacer("54:2:65:20:0"));
        // Breaking clears both the spy record and the limit record, so eva can place a third 975:3
        // again.
        run("eva break 0 65 20", "eva break 2 65 20");
        assertNull(BlockSpy.getBlockPlacer("54:2:65:20:0"));
        assertNull(LimitControl.getBlockData("975:3:0:65:20:0"));
        assertTrue(run("eva place 975:3 0 64 20 1").contains("Você colocou"));

        EntityPlayerMP near = server.join("near");
        EntityPlayerMP far = server.join("far");
        near.setPosition(25, 70, 30);
        far.setPosition(45, 65, 20);
        near.openContainer = new Container();
        far.openContainer = new Container();
        // Breaking this block closes nearby screens. near sits about 12.2 blocks away (dx 5, dy 5,
        // dz 10) and is reset to its inventory container. far, 25 blocks away along x, keeps its
        // open one.
        world.setBlock(20, 65, 20, 1468, 0, 3);
        run("eva break 20 65 20");
        assertSame(near.inventoryContainer, near.openContainer);
        assertFalse(far.inventoryContainer == far.openContainer);
    }

    @Test
    public void everyMetaOfAQuarryBreaksIntoTheOneLimitEntry() {
        run("fabio place 1503:0 0 64 30 1");
        // The block's meta is changed to 4 after placing, yet breaking it still frees the single
        // 1503:0 entry.
        world.setBlock(0, 65, 30, 1503, 4, 3);
        run("fabio break 0 65 30");
        assertEquals(0, LimitControl.getPlayerData("fabio", false).getPlaced("1503:0"));
    }

    @Test
    public void spiedBlocksMatchABareIdOrAnIdAndMeta() {
        // 54 placed with meta 2 is stored by id alone, 900:3 with its meta, and 900:4 not at all.
        run("gil place 54:2 0 64 40 1", "gil place 900:3 1 64 40 1", "gil place 900:4 2 64 40 1");
        assertEquals("gil", BlockSpy.getBlockPlacer("54:0:65:40:0"));
        assertEquals("gil", BlockSpy.getBlockPlacer("900:3:1:65:40:0"));
        assertFalse(BlockSpy.blockMap.toString().contains(":2:65:40:0"));
    }
}
