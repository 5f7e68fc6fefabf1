// Stand-in for Minecraft 1.5.2's Entity: its world, dimension, position and data watcher.
package net.minecraft.entity;

import net.minecraft.world.World;

/**
 * A null world throws here; Minecraft's Entity constructor skips the dimension when the world is
 * null.
 */
public abstract class Entity {
    public World worldObj;
    public int dimension;
    public double posX;
    public double posY;
    public double posZ;
    public double prevPosX;
    public double prevPosY;
    public double prevPosZ;
    protected DataWatcher dataWatcher = new DataWatcher();

    public Entity(World world) {
        worldObj = world;
        dimension = world.provider.dimensionId;
    }

    public DataWatcher getDataWatcher() {
        return dataWatcher;
    }

    /**
     * Only the coordinates are stored here; Minecraft's setPosition also moves the bounding box.
     */
    public void setPosition(double x, double y, double z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public double getDistanceSq(double x, double y, double z) {
        return (posX - x) * (posX - x) + (posY - y) * (posY - y) + (posZ - z) * (posZ - z);
    }
}
