// Stand-in for Vanishmod's VanishUtil (redstonedubstep.mods.vanishmod.VanishUtil): plain, written from Arcana Hub's callers alone.
package redstonedubstep.mods.vanishmod;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** The players who are vanished. */
public final class VanishUtil {
    public static final Set<UUID> VANISHED = ConcurrentHashMap.newKeySet();

    private VanishUtil() {}

    public static boolean isVanished(Player player) {
        return VANISHED.contains(player.getUUID());
    }
}
