// Stand-in for Arcana's mana pool (dev.arcana.ability.server.ManaPool): plain, written from Arcana Hub's callers alone.
package dev.arcana.ability.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Each player's mana and the server tick at which each of their abilities is ready again. */
public final class ManaPool {
    public static final double MAX = 100.0;
    /** Mana by player; a player not in the map has MAX. */
    public static final Map<UUID, Double> MANA = new ConcurrentHashMap<>();
    /** By player, the tick each ability comes off cooldown. */
    public static final Map<UUID, Map<String, Integer>> READY = new ConcurrentHashMap<>();

    private ManaPool() {}

    public static double mana(ServerPlayer player) {
        return MANA.getOrDefault(player.getUUID(), MAX);
    }

    /** Takes the mana if the player has that much. */
    public static boolean spend(ServerPlayer player, double amount) {
        double left = mana(player);
        if (left < amount) return false;
        MANA.put(player.getUUID(), left - amount);
        return true;
    }

    /** Pays an ability: false while it cools down or when mana is short; otherwise takes the mana and starts the cooldown. */
    public static boolean pay(ServerPlayer player, String ability, int amount, int cooldownTicks) {
        Map<String, Integer> ready = READY.computeIfAbsent(player.getUUID(), id -> new ConcurrentHashMap<>());
        int now = player.server.getTickCount();
        if (ready.getOrDefault(ability, now) > now || !spend(player, amount)) return false;
        if (cooldownTicks > 0) ready.put(ability, now + cooldownTicks);
        return true;
    }
}
