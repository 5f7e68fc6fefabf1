// Stand-in for the Bukkit API as MCPC+ bridges it: each Forge world is also a Bukkit world of the
// same name.
package org.bukkit;

import net.minecraftforge.common.DimensionManager;

public final class Bukkit {
    public static World getWorld(String name) {
        for (net.minecraft.world.World world : DimensionManager.getWorlds()) {
            if (world.getWorldInfo().getWorldName().equalsIgnoreCase(name)) {
                return new World(world);
            }
        }
        return null;
    }
}
