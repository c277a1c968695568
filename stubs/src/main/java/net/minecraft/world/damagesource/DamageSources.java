// Stand-in for net.minecraft.world.damagesource.DamageSources: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * New sources with bare message ids; real ones wrap registered damage types.
     */
    public DamageSource generic() { return new DamageSource("generic"); }
    public DamageSource genericKill() { return new DamageSource("genericKill"); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }
    public DamageSource playerAttack(Player attacker) { return new DamageSource("player", attacker, attacker); }
    public DamageSource mobAttack(LivingEntity attacker) { return new DamageSource("mob", attacker, attacker); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource("thrown", projectile, thrower); }
}
