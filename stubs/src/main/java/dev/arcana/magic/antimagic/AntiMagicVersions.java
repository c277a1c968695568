// Stand-in for Arcana's anti-magic exemptions (dev.arcana.magic.antimagic.AntiMagicVersions): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.antimagic;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** The spells that still work inside anti-magic. */
public final class AntiMagicVersions {
    public static final Set<String> EXEMPT = ConcurrentHashMap.newKeySet();

    private AntiMagicVersions() {}

    public static boolean allows(ServerPlayer player, String spell) {
        return EXEMPT.contains(spell);
    }
}
