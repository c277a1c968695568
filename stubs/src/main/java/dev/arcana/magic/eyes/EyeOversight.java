// Stand-in for Arcana's staff eye overlay (dev.arcana.magic.eyes.EyeOversight): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** The staff who see every player through Arcana's overlay. */
public final class EyeOversight {
    public static final Set<UUID> WATCHING = ConcurrentHashMap.newKeySet();

    private EyeOversight() {}

    /** Turns the viewer's overlay on or off; true: the overlay took it. */
    public static boolean watch(ServerPlayer viewer, boolean on) {
        if (on) WATCHING.add(viewer.getUUID());
        else WATCHING.remove(viewer.getUUID());
        return true;
    }
}
