// Stand-in for Arcana's wild shape disguises (dev.arcana.magic.server.WildShapeDisguises): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** The wild shape each disguised player has taken. */
public final class WildShapeDisguises {
    public static final Map<UUID, String> SHAPES = new ConcurrentHashMap<>();

    private WildShapeDisguises() {}

    /** The shape the player is disguised as; null when undisguised. */
    public static String name(Player player) {
        return SHAPES.get(player.getUUID());
    }

    static void take(Player player, String shape) {
        if (shape.isEmpty()) SHAPES.remove(player.getUUID());
        else SHAPES.put(player.getUUID(), shape);
    }
}
