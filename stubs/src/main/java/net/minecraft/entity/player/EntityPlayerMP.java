// Stand-in for Minecraft 1.5.2's EntityPlayerMP: a player on the server.
package net.minecraft.entity.player;

import net.minecraft.item.ItemInWorldManager;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.DimensionManager;

public class EntityPlayerMP extends EntityPlayer {
    public final MinecraftServer mcServer;
    public final ItemInWorldManager theItemInWorldManager = new ItemInWorldManager(this);

    public EntityPlayerMP(MinecraftServer server, net.minecraft.world.World world, String username) {
        super(world, username);
        mcServer = server;
    }

    /**
     * Only switches the worlds' entity lists and keeps the position; Minecraft's transfer also
     * runs a teleporter.
     */
    public void travelToDimension(int dimension) {
        worldObj.loadedEntityList.remove(this);
        this.dimension = dimension;
        worldObj = DimensionManager.getWorld(dimension);
        worldObj.spawnEntityInWorld(this);
    }
}
