// Stand-in for net.neoforged.neoforge.event.level.ExplosionEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    /** Before anything is hit; cancelling stops the explosion. */
    public static class Start extends ExplosionEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    /** The blocks and entities the explosion will hit; listeners remove from these lists to spare them. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        private final List<Entity> entities;

        public Detonate(Level level, Explosion explosion, List<BlockPos> blocks, List<Entity> entities) {
            super(level, explosion);
            this.blocks = blocks;
            this.entities = entities;
        }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
        public List<Entity> getAffectedEntities() { return entities; }
    }
}
