// Stand-in for net.minecraft.world.level.Explosion: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** A blast at a point, with the entity that caused it (if any). */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Level level() { return level; }
    public Entity getDirectSourceEntity() { return source; }
    public float radius() { return radius; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    /** Who is behind the blast: a projectile's owner, else the source itself. */
    public Entity getIndirectSourceEntity() {
        return source instanceof Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : source;
    }
}
