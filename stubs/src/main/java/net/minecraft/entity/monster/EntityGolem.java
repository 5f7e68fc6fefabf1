// Stand-in for Minecraft 1.5.2's EntityGolem: the base of golems, vanilla and modded.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.world.World;

public abstract class EntityGolem extends EntityLiving {
    public EntityGolem(World world) {
        super(world);
    }
}
