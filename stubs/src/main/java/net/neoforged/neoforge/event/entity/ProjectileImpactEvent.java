// Stand-in for net.neoforged.neoforge.event.entity.ProjectileImpactEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final Projectile projectile;
    private final HitResult hit;

    public ProjectileImpactEvent(Projectile projectile, HitResult hit) {
        super(projectile);
        this.projectile = projectile;
        this.hit = hit;
    }

    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return hit; }
}
