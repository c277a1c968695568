// Stand-in for Arcana's prison realms (dev.arcana.magic.prison.PrisonRealms): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.prison;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

/** The entities held captive in a prison realm. */
public final class PrisonRealms {
    public static final Set<UUID> CAPTURED = ConcurrentHashMap.newKeySet();

    private PrisonRealms() {}

    public static boolean captured(Entity entity) {
        return CAPTURED.contains(entity.getUUID());
    }
}
