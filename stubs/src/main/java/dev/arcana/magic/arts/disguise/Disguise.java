// Stand-in for Arcana's disguises (dev.arcana.magic.arts.disguise.Disguise): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.arts.disguise;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Players whose name is hidden, and players wearing a coat that hides who they are. */
public final class Disguise {
    public static final Set<UUID> NAMELESS = ConcurrentHashMap.newKeySet();
    public static final Set<UUID> COATED = ConcurrentHashMap.newKeySet();

    private Disguise() {}

    public static boolean nameless(Player player) {
        return NAMELESS.contains(player.getUUID());
    }

    public static boolean coated(ServerPlayer player) {
        return COATED.contains(player.getUUID());
    }
}
