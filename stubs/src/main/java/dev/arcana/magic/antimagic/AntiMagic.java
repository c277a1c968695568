// Stand-in for Arcana's anti-magic (dev.arcana.magic.antimagic.AntiMagic): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.antimagic;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Players in an anti-magic field cast only the spells AntiMagicVersions allows. */
public final class AntiMagic {
    public static final Set<UUID> FIELD = ConcurrentHashMap.newKeySet();

    private AntiMagic() {}

    public static boolean blocks(ServerPlayer player, String spell) {
        return FIELD.contains(player.getUUID()) && !AntiMagicVersions.allows(player, spell);
    }
}
