// Stand-in for Forge 1.5.2's DimensionManager: the loaded worlds by dimension id.
package net.minecraftforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.world.World;

public class DimensionManager {
    private static final Map<Integer, World> worlds = new ConcurrentSkipListMap<Integer, World>();

    public static void setWorld(int id, World world) {
        // A null world throws here, where Forge removes the dimension.
        worlds.put(id, world);
    }

    public static World getWorld(int id) {
        return worlds.get(id);
    }

    public static World[] getWorlds() {
        return worlds.values().toArray(new World[0]);
    }
}
