// Stand-in for net.neoforged.neoforge.common.world.chunk.TicketController: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Records the chunks forced per level and owner (a block position or an entity UUID). */
public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, Tickets>> blockTickets = new HashMap<>();
    private final Map<ServerLevel, Map<UUID, Tickets>> entityTickets = new HashMap<>();

    public TicketController(ResourceLocation id) { this(id, null); }

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() { return id; }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(blockTickets.computeIfAbsent(level, l -> new HashMap<>()), owner, chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(entityTickets.computeIfAbsent(level, l -> new HashMap<>()), owner, chunkX, chunkZ, add, ticking);
    }

    /**
     * This only records the packed chunk in the owner's set. NeoForge adds a real ticket to the
     * level's chunk source and saves it with the level. Here nothing is loaded, ticked or kept
     * across restarts.
     */
    private synchronized <K> boolean force(Map<K, Tickets> owners, K owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        long chunk = (chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32;
        if (add) {
            Tickets tickets = owners.computeIfAbsent(owner, o -> new Tickets(new HashSet<>(), new HashSet<>()));
            return (ticking ? tickets.ticking() : tickets.chunks()).add(chunk);
        }
        Tickets tickets = owners.get(owner);
        if (tickets == null) return false;
        boolean removed = (ticking ? tickets.ticking() : tickets.chunks()).remove(chunk);
        if (tickets.isEmpty()) owners.remove(owner);
        return removed;
    }

    /** Every chunk some owner forces in the level, ticking or not, packed as ChunkPos packs them (x low, z high). */
    public synchronized Set<Long> forcedChunks(ServerLevel level) {
        Set<Long> all = new HashSet<>();
        blockTickets.getOrDefault(level, Map.of()).values().forEach(t -> { all.addAll(t.chunks()); all.addAll(t.ticking()); });
        entityTickets.getOrDefault(level, Map.of()).values().forEach(t -> { all.addAll(t.chunks()); all.addAll(t.ticking()); });
        return all;
    }

    /** Runs the validation callback for a level's saved tickets, as the host does when the level loads. */
    public void validate(ServerLevel level) {
        if (callback != null) callback.validateTickets(level, new TicketHelper(this, level));
    }

    synchronized Map<BlockPos, Tickets> blockTickets(ServerLevel level) {
        return Map.copyOf(blockTickets.getOrDefault(level, Map.of()));
    }

    synchronized Map<UUID, Tickets> entityTickets(ServerLevel level) {
        return Map.copyOf(entityTickets.getOrDefault(level, Map.of()));
    }

    synchronized void removeAll(ServerLevel level, Object owner) {
        Map<?, Tickets> owners = owner instanceof UUID ? entityTickets.get(level) : blockTickets.get(level);
        if (owners != null) owners.remove(owner);
    }

    /** The chunks one owner forces, split into non-ticking and ticking ones. */
    public record Tickets(Set<Long> chunks, Set<Long> ticking) {
        boolean isEmpty() { return chunks.isEmpty() && ticking.isEmpty(); }
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }
}
