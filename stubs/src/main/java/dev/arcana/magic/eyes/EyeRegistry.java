// Stand-in for Arcana's eye registry (dev.arcana.magic.eyes.EyeRegistry): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Every eye on a server: where it is and who owns it. */
public final class EyeRegistry {
    public enum Where { OWNED, PLACED }

    public record Entry(UUID id, Where where, UUID owner) {}

    private static final Map<MinecraftServer, EyeRegistry> DATA = new WeakHashMap<>();
    private final Map<UUID, Entry> eyes = new ConcurrentHashMap<>();

    public static synchronized EyeRegistry get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, s -> new EyeRegistry());
    }

    /** The eyes by id (live). */
    public Map<UUID, Entry> all() {
        return eyes;
    }

    /** Gives the player a new eye unless they already own as many as EyeLimits allows them. */
    public boolean claim(ServerPlayer player) {
        long owned = eyes.values().stream().filter(e -> e.where() == Where.OWNED && player.getUUID().equals(e.owner())).count();
        if (owned >= EyeLimits.limit.applyAsInt(player)) return false;
        UUID id = UUID.randomUUID();
        eyes.put(id, new Entry(id, Where.OWNED, player.getUUID()));
        return true;
    }
}
