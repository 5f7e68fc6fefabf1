// Stand-in for Minecraft 1.5.2's EntityIronGolem.
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntityIronGolem extends EntityGolem {
    public EntityIronGolem(World world) {
        super(world);
    }
}
