// Stand-in for Forge 1.5.2's LivingDeathEvent: a living entity dies.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLiving;
import net.minecraft.util.DamageSource;

public class LivingDeathEvent extends LivingEvent {
    public final DamageSource source;

    public LivingDeathEvent(EntityLiving entity, DamageSource source) {
        super(entity);
        this.source = source;
    }
}
