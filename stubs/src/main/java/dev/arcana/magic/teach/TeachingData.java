// Stand-in for Arcana's apprenticeships (dev.arcana.magic.teach.TeachingData): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.teach;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Each apprentice's spells on a server, with the practice they have put into each. */
public final class TeachingData {
    private static final Map<MinecraftServer, TeachingData> DATA = new WeakHashMap<>();
    private final Map<UUID, Map<String, Integer>> apprentices = new ConcurrentHashMap<>();

    public static synchronized TeachingData get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, s -> new TeachingData());
    }

    public boolean apprenticed(UUID player, String spell) {
        return apprentices.getOrDefault(player, Map.of()).containsKey(spell);
    }

    public void apprentice(UUID player, String spell) {
        apprentices.computeIfAbsent(player, p -> new ConcurrentHashMap<>()).putIfAbsent(spell, 0);
    }

    public int practice(UUID player, String spell) {
        return apprentices.getOrDefault(player, Map.of()).getOrDefault(spell, 0);
    }

    void practised(UUID player, String spell, int amount) {
        apprentices.get(player).merge(spell, amount, Integer::sum);
    }
}
