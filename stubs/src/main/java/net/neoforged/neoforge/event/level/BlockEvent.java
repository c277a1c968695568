// Stand-in for net.neoforged.neoforge.event.level.BlockEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEvent extends net.neoforged.bus.api.Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** A player is about to break a block; cancelling keeps it. */
    public static class BreakEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }

    /** An entity (or nothing, for a dispenser) placed a block; cancelling takes it back. */
    public static class EntityPlaceEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final BlockState placedAgainst;
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, Entity entity) {
            super(level, pos, placedBlock);
            this.placedAgainst = placedAgainst;
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
        public BlockState getPlacedBlock() { return getState(); }
        public BlockState getPlacedAgainst() { return placedAgainst; }
    }

    /** An entity falls on farmland and would turn it to dirt; cancelling keeps the farmland. */
    public static class FarmlandTrampleEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final Entity entity;
        private final float fallDistance;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() { return entity; }
        public float getFallDistance() { return fallDistance; }
    }

    /** A fluid is about to set a block (e.g. lava meeting water); the new state can be replaced. */
    public static class FluidPlaceBlockEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final BlockPos liquidPos;
        private final BlockState originalState;
        private BlockState newState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState newState) {
            super(level, pos, newState);
            this.liquidPos = liquidPos;
            this.originalState = level.getBlockState(pos);
            this.newState = newState;
        }

        public BlockPos getLiquidPos() { return liquidPos; }
        /** The block that stood at the position before the fluid came. */
        public BlockState getOriginalState() { return originalState; }
        public BlockState getNewState() { return newState; }
        public void setNewState(BlockState state) { this.newState = state; }
    }

    /** A nether portal is about to light; cancelling keeps it unlit. */
    public static class PortalSpawnEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
        public PortalSpawnEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }
}
