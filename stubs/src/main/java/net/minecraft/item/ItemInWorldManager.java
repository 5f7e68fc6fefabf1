// Stand-in for Minecraft 1.5.2's ItemInWorldManager: how a player breaks a block, as the coremod
// patches it (VanillaTransformer, class abw).
package net.minecraft.item;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

public class ItemInWorldManager {
    public final EntityPlayerMP thisPlayerMP;

    public ItemInWorldManager(EntityPlayerMP player) {
        thisPlayerMP = player;
    }

    /** TotalUtilities.onPlayerBreakBlock is told the block's id and metadata, then the block is removed. */
    public boolean tryHarvestBlock(int x, int y, int z) {
        World world = thisPlayerMP.worldObj;
        ItemStack.callHook("onPlayerBreakBlock", world, x, y, z, world.getBlockId(x, y, z), world.getBlockMetadata(x, y, z));
        // Unlike the game, nothing drops and the held item is not worn.
        return world.setBlockToAir(x, y, z);
    }
}
