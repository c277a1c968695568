// Stand-in for net.minecraft.world.damagesource.DamageSource: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String msgId) { this(msgId, null, null); }

    /** The entity behind the damage (the shooter of a projectile, the attacker of a hit). */
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public String getMsgId() { return msgId; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
