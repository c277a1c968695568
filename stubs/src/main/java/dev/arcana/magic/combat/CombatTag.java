// Stand-in for Arcana's combat tag (dev.arcana.magic.combat.CombatTag): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** A player hurt by or hurting another player is in combat for a while. */
public final class CombatTag {
    public static final int TICKS = 300;
    /** The server tick each tagged player leaves combat. */
    public static final Map<UUID, Integer> UNTIL = new ConcurrentHashMap<>();

    private CombatTag() {}

    public static void tag(ServerPlayer player) {
        UNTIL.put(player.getUUID(), player.server.getTickCount() + TICKS);
    }

    /** Why the player may not act now; null when not in combat. */
    public static String refusal(ServerPlayer player) {
        int left = UNTIL.getOrDefault(player.getUUID(), 0) - player.server.getTickCount();
        return left > 0 ? "You are in combat for " + (left + 19) / 20 + " more seconds." : null;
    }
}
