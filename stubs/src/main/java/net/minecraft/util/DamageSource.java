// Stand-in for Minecraft 1.5.2's DamageSource: what hurt an entity, and the entity behind it, if any.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;

public class DamageSource {
    /**
     * Unlike the game, no damage type name is kept.
     */
    public static final DamageSource generic = new DamageSource(null);
    private final Entity entity;

    protected DamageSource(Entity entity) {
        this.entity = entity;
    }

    public static DamageSource causePlayerDamage(EntityPlayer player) {
        return new DamageSource(player);
    }

    public Entity getEntity() {
        return entity;
    }
}
