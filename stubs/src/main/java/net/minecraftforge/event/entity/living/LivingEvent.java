// Stand-in for Forge 1.5.2's LivingEvent: an event about a living entity.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLiving;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends EntityEvent {
    public final EntityLiving entityLiving;

    public LivingEvent(EntityLiving entity) {
        super(entity);
        entityLiving = entity;
    }
}
