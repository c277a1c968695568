// Stand-in for Arcana's parties (dev.arcana.magic.party.PartyService): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.party;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Each player's party on a server, named by its leader's id. */
public final class PartyService {
    private static final Map<MinecraftServer, Map<UUID, UUID>> PARTIES = new WeakHashMap<>();

    private PartyService() {}

    public static synchronized Map<UUID, UUID> parties(MinecraftServer server) {
        return PARTIES.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }

    /** Two players in the same party. */
    public static boolean areAllied(MinecraftServer server, UUID first, UUID second) {
        UUID party = parties(server).get(first);
        return party != null && party.equals(parties(server).get(second));
    }
}
