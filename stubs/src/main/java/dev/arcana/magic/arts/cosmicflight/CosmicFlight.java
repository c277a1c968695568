// Stand-in for Arcana's cosmic flight (dev.arcana.magic.arts.cosmicflight.CosmicFlight): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.arts.cosmicflight;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.Passive;

import net.minecraft.server.level.ServerPlayer;

/** Cosmic flight: a passive that costs mana each second. */
public final class CosmicFlight {
    public static final String ID = "arcana:cosmic_flight";
    public static final double UPKEEP_COST = 2.0;

    /** The upkeep (the first anonymous class here: CosmicFlight$1). */
    public static final Passive UPKEEP = new Passive() {
        @Override
        public void second(ServerPlayer player) {
            if (!ManaPool.spend(player, UPKEEP_COST)) {
                MagicServer.INSTANCE.endPassive(player, ID, false, "Your cosmic flight fades: no mana left.");
            }
        }
    };

    private CosmicFlight() {}
}
