// Stand-in for Arcana's spell mastery (dev.arcana.magic.server.SpellMastery): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import net.minecraft.server.level.ServerPlayer;

/** Casting a spell raises the player's mastery of it. */
public final class SpellMastery {
    private SpellMastery() {}

    public static void award(ServerPlayer player, String spellId, int amount) {
        MagicServer.INSTANCE.profile(player).mastery.merge(spellId, amount, Integer::sum);
    }
}
