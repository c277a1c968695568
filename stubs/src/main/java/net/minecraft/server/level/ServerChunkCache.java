// Stand-in for net.minecraft.server.level.ServerChunkCache: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value, long expiresAt) {}

    public final ServerLevel level;
    public final ChunkMap chunkMap;
    private final List<Ticket> tickets = new ArrayList<>();
    private long ticks;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() { return level; }

    /** The chunk if it is loaded; never loads one. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getLoadedChunk(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return load ? level.getChunk(chunkX, chunkZ) : getChunkNow(chunkX, chunkZ);
    }

    /** Keeps the chunk loaded (it is loaded now) until the ticket type's lifespan runs out. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        level.getChunk(pos.x, pos.z);
        tickets.add(new Ticket(type, pos, distance, value, type.timeout() > 0 ? ticks + type.timeout() : Long.MAX_VALUE));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && t.value().equals(value));
    }

    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        ++ticks;
        tickets.removeIf(t -> t.expiresAt() <= ticks);
        if (tickChunks) spawn();
        chunkMap.tick(hasTimeLeft);
    }

    private int spawnPasses;

    /** Natural spawning over the chunks players stand in; the rare pass every 400 game ticks. */
    private void spawn() {
        List<LevelChunk> chunks = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            LevelChunk chunk = getChunkNow(player.chunkPosition().x, player.chunkPosition().z);
            if (chunk != null && !chunks.contains(chunk)) chunks.add(chunk);
        }
        NaturalSpawner.SpawnState state = NaturalSpawner.createState(chunks.size());
        for (LevelChunk chunk : chunks) NaturalSpawner.spawnForChunk(level, chunk, state, true, true, level.getGameTime() % 400 == 0);
        spawnPasses += state.passes();
    }

    /** How many chunk spawning passes ran (were not cancelled) so far. */
    public int spawnPasses() { return spawnPasses; }

    public void save(boolean flush) { chunkMap.saveAllChunks(flush); }
}
