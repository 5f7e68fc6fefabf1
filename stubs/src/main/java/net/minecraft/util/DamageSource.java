// Stand-in for Minecraft 1.5.2's DamageSource: what hurt an entity, and the entity behind it, if any.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public class DamageSource {
    public static final DamageSource generic = new DamageSource("generic", null);
    public final String damageType;
    private final Entity entity;

    protected DamageSource(String damageType, Entity entity) {
        this.damageType = damageType;
        this.entity = entity;
    }

    public static DamageSource causePlayerDamage(EntityPlayer player) {
        return new DamageSource("player", player);
    }

    public Entity getEntity() {
        return entity;
    }
}
