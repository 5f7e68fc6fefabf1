// Stand-in for Bukkit's Block as MCPC+ bridges it: a position of a Forge world.
package org.bukkit.block;

import net.minecraft.world.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean setTypeId(int type) {
        return world.setBlock(x, y, z, type, 0, 3);
    }
}
