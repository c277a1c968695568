// Stand-in for net.minecraft.server.level.ChunkHolder: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    final LevelChunk chunk;
    private boolean wasAccessibleSinceLastSave;

    public ChunkHolder(ChunkPos pos, LevelChunk chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() { return pos; }
    /**
     * Always the held chunk in this stub, unlike vanilla, which gives null unless the chunk is at
     * ticking status.
     */
    public LevelChunk getTickingChunk() { return chunk; }
    public boolean wasAccessibleSinceLastSave() { return wasAccessibleSinceLastSave; }
    void markAccessed() { wasAccessibleSinceLastSave = true; }
    void markSaved() { wasAccessibleSinceLastSave = false; }
}
