// Stand-in for Arcana's spell teaching (dev.arcana.magic.teach.SpellTeaching): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.teach;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.server.level.ServerPlayer;

/** Teachers need mastery in a spell; an apprentice's casts of it count as practice. */
public final class SpellTeaching {
    public static final int TEACHING_MASTERY = 10;

    private SpellTeaching() {}

    /** Why the player cannot teach the spell; null when they can. */
    public static String cannotTeach(ServerPlayer player, MagicCatalog.Spell spell) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(spell.id())) return "You have not learned " + spell.name() + ".";
        int mastery = profile.mastery.getOrDefault(spell.id(), 0);
        return mastery < TEACHING_MASTERY ? "Teaching " + spell.name() + " needs mastery " + TEACHING_MASTERY + "; you have " + mastery + "." : null;
    }

    /** Counts a cast as practice when the player is an apprentice of the spell (a spoken one counts twice). */
    public static boolean practise(ServerPlayer player, MagicCatalog.Spell spell, boolean spoken) {
        if (!apprenticed(player, spell.id())) return false;
        TeachingData.get(player.server).practised(player.getUUID(), spell.id(), spoken ? 2 : 1);
        return true;
    }

    public static boolean apprenticed(ServerPlayer player, String spell) {
        return TeachingData.get(player.server).apprenticed(player.getUUID(), spell);
    }
}
