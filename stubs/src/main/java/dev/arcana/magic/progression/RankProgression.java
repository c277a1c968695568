// Stand-in for Arcana's rank requirements (dev.arcana.magic.progression.RankProgression): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.server.level.ServerPlayer;

/** A spell asks for its catalog rank: the profile's rank must be at least that. */
public final class RankProgression {
    private RankProgression() {}

    /** Throws when the player's rank is below the spell's. */
    public static void require(ServerPlayer player, String spellId) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(spellId);
        MagicCatalog.Rank rank = MagicServer.INSTANCE.profile(player).rank;
        if (spell != null && rank.compareTo(spell.rank()) < 0) {
            throw new IllegalStateException(spell.name() + " needs the " + spell.rank().label() + " rank; you are " + rank.label() + ".");
        }
    }

    /** Whether the profile's rank allows the chant (a spell spoken as an incantation). */
    public static boolean canUse(MagicProfile profile, String chantId) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(chantId);
        return spell != null && profile.rank.compareTo(spell.rank()) >= 0;
    }
}
