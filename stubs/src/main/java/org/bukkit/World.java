// Stand-in for Bukkit's World as MCPC+ bridges it: a view of a Forge world.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
    private final net.minecraft.world.World handle;

    public World(net.minecraft.world.World handle) {
        this.handle = handle;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(handle, x, y, z);
    }
}
