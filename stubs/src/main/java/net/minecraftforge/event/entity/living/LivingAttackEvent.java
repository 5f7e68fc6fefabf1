// Stand-in for Forge 1.5.2's LivingAttackEvent: a living entity is about to be hurt.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLiving;
import net.minecraft.util.DamageSource;

public class LivingAttackEvent extends LivingEvent {
    public final DamageSource source;
    public final int ammount;

    public LivingAttackEvent(EntityLiving entity, DamageSource source, int ammount) {
        super(entity);
        this.source = source;
        this.ammount = ammount;
    }
}
