// Stand-in for net.minecraft.world.level.chunk.LevelChunk: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded 16-wide column of its level; its blocks live in the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() { return level; }

    private boolean inside(BlockPos pos) { return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    /** CHECK and QUEUED never create one; the stand-in creates none either way. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    public int getMinSection() { return level.getMinBuildHeight() >> 4; }
    public int getSectionsCount() { return level.getHeight() >> 4; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    public LevelChunkSection getSection(int index) { return new LevelChunkSection(this, index + getMinSection()); }

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
