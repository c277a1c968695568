// Stand-in for Arcana's spell evolution (dev.arcana.magic.server.SpellEvolution): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** A known spell ascends through tiers; each tier unlocks a form the player may choose. */
public final class SpellEvolution {
    /** The forms, by the tier that unlocks them. */
    public static final List<String> FORMS = List.of("base", "master", "maximum");

    private SpellEvolution() {}

    public static void ascend(ServerPlayer player, String spellId, int tier) {
        MagicProfile profile = known(player, spellId);
        if (tier < 0 || tier >= FORMS.size()) throw new IllegalStateException("There is no tier " + tier + ".");
        profile.ascensions.merge(spellId, tier, Math::max);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
    }

    public static void chooseForm(ServerPlayer player, String spellId, String form) {
        MagicProfile profile = known(player, spellId);
        int tier = FORMS.indexOf(form);
        if (tier < 0 || tier > unlocked(player, spellId)) throw new IllegalStateException("The " + form + " form of " + spellId + " is not unlocked.");
        profile.forms.put(spellId, tier);
        profile.save(player);
        MagicServer.INSTANCE.sync(player, false);
    }

    /** The highest tier the player has unlocked for the spell; -1 when they do not know it. */
    public static int unlocked(ServerPlayer player, String spellId) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return profile.spells.contains(spellId) ? profile.ascensions.getOrDefault(spellId, 0) : -1;
    }

    private static MagicProfile known(ServerPlayer player, String spellId) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.spells.contains(spellId)) throw new IllegalStateException("You have not learned " + spellId + ".");
        return profile;
    }
}
