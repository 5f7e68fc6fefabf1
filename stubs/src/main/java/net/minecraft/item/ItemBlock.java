// Stand-in for Minecraft 1.5.2's ItemBlock: the item that places its block beside the clicked face.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ItemBlock extends Item {
    private final int blockID;

    public ItemBlock(int id) {
        super(id);
        blockID = id + 256;
    }

    @Override
    public String getUnlocalizedName() {
        return Block.blocksList[blockID].getUnlocalizedName();
    }

    /** Blocks here carry their metadata in the stack's damage, as blocks with subtypes do. */
    @Override
    public int getMetadata(int damage) {
        return damage;
    }

    @Override
    public boolean onItemUse(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side, float hitX, float hitY,
            float hitZ) {
        int clicked = world.getBlockId(x, y, z);
        if (clicked == Block.snow.blockID && (world.getBlockMetadata(x, y, z) & 7) < 1) {
            side = 1;
        } else if (clicked != Block.vine.blockID && clicked != Block.tallGrass.blockID && clicked != Block.deadBush.blockID
                && (Block.blocksList[clicked] == null || !Block.blocksList[clicked].isBlockReplaceable(world, x, y, z))) {
            y += side == 0 ? -1 : side == 1 ? 1 : 0;
            z += side == 2 ? -1 : side == 3 ? 1 : 0;
            x += side == 4 ? -1 : side == 5 ? 1 : 0;
        }
        // Nothing here checks canPlayerEdit, the height limit or canPlaceEntityOnSide, and no
        // sound plays, unlike Minecraft's ItemBlock, which refuses such placements.
        if (stack.stackSize == 0 || !world.setBlock(x, y, z, blockID, getMetadata(stack.getItemDamage()), 3)) {
            return false;
        }
        --stack.stackSize;
        return true;
    }
}
