// Stand-in for net.minecraft.world.level.chunk.ChunkAccess: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's ChunkAccess, this class implements no BlockGetter interface.
 */
public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() { return chunkPos; }
    public abstract BlockState getBlockState(BlockPos pos);
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public boolean isUnsaved() { return unsaved; }
}
