// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 view of a chunk at one section height. */
public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    public LevelChunkSection(LevelChunk chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** The state at section-relative coordinates (each 0..15). */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y,
                chunk.getPos().getMinBlockZ() + z));
    }
}
