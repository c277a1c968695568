// Stand-in for Hardcore Revival's API (net.blay09.mods.hardcorerevival.api.HardcoreRevivalAPI): plain, written from Arcana Hub's callers alone.
package net.blay09.mods.hardcorerevival.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** The players knocked out and waiting to be revived. */
public final class HardcoreRevivalAPI {
    public static final Set<UUID> KNOCKED_OUT = ConcurrentHashMap.newKeySet();

    private HardcoreRevivalAPI() {}

    public static boolean isKnockedOut(Player player) {
        return KNOCKED_OUT.contains(player.getUUID());
    }
}
