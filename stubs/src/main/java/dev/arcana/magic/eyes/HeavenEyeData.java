// Stand-in for Arcana's Heaven eye records (dev.arcana.magic.eyes.HeavenEyeData): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/** The eyes each player keeps in Heaven. */
public final class HeavenEyeData {
    private static final Map<MinecraftServer, HeavenEyeData> DATA = new WeakHashMap<>();
    private final Map<UUID, List<UUID>> owned = new ConcurrentHashMap<>();

    public static synchronized HeavenEyeData get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, s -> new HeavenEyeData());
    }

    public List<UUID> ownedBy(UUID player) {
        return List.copyOf(owned.getOrDefault(player, List.of()));
    }

    public void add(UUID player) {
        owned.computeIfAbsent(player, p -> new CopyOnWriteArrayList<>()).add(UUID.randomUUID());
    }
}
