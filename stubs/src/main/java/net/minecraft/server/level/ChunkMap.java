// Stand-in for net.minecraft.server.level.ChunkMap: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The loaded chunks of one level, by position; saving clears each chunk's accessed mark. */
public class ChunkMap {
    final ServerLevel level;
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private int savedChunks;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }

    /** The holder of a chunk the level reached; it is marked accessed. */
    void track(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        ChunkHolder holder = visibleChunkMap.get(pos.toLong());
        if (holder == null || holder.chunk != chunk) {
            holder = new ChunkHolder(pos, chunk);
            visibleChunkMap.put(pos.toLong(), holder);
        }
        holder.markAccessed();
    }

    public int size() { return visibleChunkMap.size(); }
    public int savedChunks() { return savedChunks; }

    protected void tick(BooleanSupplier hasTimeLeft) {
        // Nothing to unload or generate in the stand-in; mixins run after this.
    }

    protected void saveAllChunks(boolean flush) {
        for (ChunkHolder holder : visibleChunkMap.values()) saveChunkIfNeeded(holder);
    }

    private boolean saveChunkIfNeeded(ChunkHolder holder) {
        if (!holder.wasAccessibleSinceLastSave()) return false;
        holder.markSaved();
        ++savedChunks;
        return true;
    }
}
