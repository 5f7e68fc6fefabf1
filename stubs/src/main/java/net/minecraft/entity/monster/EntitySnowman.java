// Stand-in for Minecraft 1.5.2's EntitySnowman (the snow golem).
package net.minecraft.entity.monster;

import net.minecraft.world.World;

public class EntitySnowman extends EntityGolem {
    public EntitySnowman(World world) {
        super(world);
    }
}
