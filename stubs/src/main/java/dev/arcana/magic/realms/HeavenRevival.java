// Stand-in for Arcana's Heaven revival (dev.arcana.magic.realms.HeavenRevival): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.realms;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** The players knocked down and waiting for revival. */
public final class HeavenRevival {
    public static final Set<UUID> KNOCKED = ConcurrentHashMap.newKeySet();

    private HeavenRevival() {}

    public static boolean knocked(ServerPlayer player) {
        return KNOCKED.contains(player.getUUID());
    }
}
