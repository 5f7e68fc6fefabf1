// Stand-in for Minecraft 1.5.2's World: block id and metadata per position (air where nothing was
// set), its name, its dimension and its entities.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.Entity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.storage.WorldInfo;

public class World {
    public final WorldProvider provider;
    public boolean isRemote;
    public List loadedEntityList = new CopyOnWriteArrayList();
    private final WorldInfo worldInfo;
    private final Map<String, int[]> blocks = new ConcurrentHashMap<String, int[]>();

    public World(String name, int dimension) {
        worldInfo = new WorldInfo(name);
        provider = new WorldProvider(dimension);
    }

    public WorldInfo getWorldInfo() {
        return worldInfo;
    }

    private int[] block(int x, int y, int z) {
        int[] block = blocks.get(x + " " + y + " " + z);
        return block != null ? block : new int[2];
    }

    public int getBlockId(int x, int y, int z) {
        return block(x, y, z)[0];
    }

    public int getBlockMetadata(int x, int y, int z) {
        return block(x, y, z)[1];
    }

    public boolean isAirBlock(int x, int y, int z) {
        return getBlockId(x, y, z) == 0;
    }

    /**
     * Stores any position and returns true, where Minecraft returns false for a y outside 0 to 255
     * or for an unchanged block.
     */
    public boolean setBlock(int x, int y, int z, int id, int meta, int flags) {
        blocks.put(x + " " + y + " " + z, new int[] { id, id == 0 ? 0 : meta });
        return true;
    }

    public boolean setBlockToAir(int x, int y, int z) {
        return setBlock(x, y, z, 0, 0, 3);
    }

    public boolean spawnEntityInWorld(Entity entity) {
        return loadedEntityList.add(entity);
    }

    /** The entities of the class whose position lies in the box. */
    public List getEntitiesWithinAABB(Class type, AxisAlignedBB box) {
        List found = new ArrayList();
        for (Object o : loadedEntityList) {
            Entity entity = (Entity) o;
            // Tests only the entity's position, where Minecraft tests its bounding box against the
            // box.
            if (type.isInstance(entity) && box.contains(entity.posX, entity.posY, entity.posZ)) {
                found.add(entity);
            }
        }
        return found;
    }
}
