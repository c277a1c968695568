// Stand-in for net.minecraft.server.level.ChunkMap: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded chunks of one level, by position. Saving a chunk writes its blocks to
 * {@code region/c.X.Z.nbt} beside the level's data folder and clears its accessed mark.
 */
public class ChunkMap {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkMap.class);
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
        ChunkPos pos = holder.getPos();
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        ListTag blocks = new ListTag();
        level.blocksIn(pos).forEach((at, state) -> {
            CompoundTag block = new CompoundTag();
            block.putIntArray("pos", new int[] {at.getX(), at.getY(), at.getZ()});
            block.putString("state", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            blocks.add(block);
        });
        tag.put("blocks", blocks);
        try {
            Path region = level.getDataStorage().getDataFile("chunk").getParent().resolveSibling("region");
            Files.createDirectories(region);
            NbtIo.writeCompressed(tag, region.resolve("c." + pos.x + "." + pos.z + ".nbt"));
        } catch (IOException e) {
            LOGGER.error("Failed to save chunk {},{}", pos.x, pos.z, e);
            return false;
        }
        holder.markSaved();
        ++savedChunks;
        return true;
    }
}
