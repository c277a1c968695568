// Stand-in for Arcana's study content (dev.arcana.magic.progression.ProgressionContent): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.server.level.ServerPlayer;

/** Salvaging tomes for Insight, and mastery books. */
public final class ProgressionContent {
    /** Insight a salvaged tome gives for each spell in it. */
    public static final int SALVAGE_INSIGHT = 10;

    private ProgressionContent() {}

    /** Takes a tome apart for Insight (up to the cap); throws for a book the catalog does not know. */
    public static void salvage(ServerPlayer player, String book) {
        MagicCatalog.Tome tome = MagicCatalog.INSTANCE.tome(book);
        if (tome == null) throw new IllegalStateException("There is no book " + book + ".");
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        profile.knowledge = Math.min(ProgressionCaps.INSIGHT, profile.knowledge + SALVAGE_INSIGHT * tome.spells().size());
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
    }

    /** Reads a mastery book of the given grade: the spell's mastery rises to at least that. */
    public static void mastery(ServerPlayer player, String spell, int grade) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(spell)) throw new IllegalStateException("You have not learned " + spell + ".");
        profile.mastery.merge(spell, grade, Math::max);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
    }
}
