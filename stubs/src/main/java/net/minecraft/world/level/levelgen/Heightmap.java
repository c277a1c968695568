// Stand-in for net.minecraft.world.level.levelgen.Heightmap: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Whether a block in this state raises this heightmap. */
        public boolean counts(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case OCEAN_FLOOR -> state.blocksMotion();
            };
        }
    }
}
