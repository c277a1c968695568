// Stand-in for Arcana's server rules (dev.arcana.magic.server.ArcanaRules): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The spells switched off on this server. */
public final class ArcanaRules {
    public static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    private ArcanaRules() {}

    public static boolean disabled(String spell) {
        return DISABLED.contains(spell);
    }
}
