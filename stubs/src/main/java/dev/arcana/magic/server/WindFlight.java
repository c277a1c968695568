// Stand-in for Arcana's wind flight (dev.arcana.magic.server.WindFlight): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import dev.arcana.ability.server.ManaPool;

import net.minecraft.server.level.ServerPlayer;

/** Wind flight: a passive that costs mana each tick, steered by the client's flight input. */
public final class WindFlight {
    public static final String ID = "arcana:wind_flight";
    /** Mana a boost burst costs. */
    public static final double BURST = 5.0;
    /** Mana each tick of flight costs. */
    public static final double UPKEEP_COST = 0.25;

    /** The upkeep (the first anonymous class here: WindFlight$1). */
    public static final Passive UPKEEP = new Passive() {
        @Override
        public void tick(ServerPlayer player) {
            if (!ManaPool.spend(player, UPKEEP_COST)) {
                MagicServer.INSTANCE.endPassive(player, ID, false, "Your wind flight fades: no mana left.");
            }
        }
    };

    private WindFlight() {}

    /** The client's flight controls while wind flight is kept up: a boost costs a burst of mana; a kick drops out of flight. */
    public static void input(ServerPlayer player, boolean boost, boolean kicked) {
        if (!MagicServer.INSTANCE.profile(player).passives.contains(ID)) return;
        if (boost && ManaPool.spend(player, BURST)) player.setDeltaMovement(player.getDeltaMovement().add(0.0, 1.0, 0.0));
        if (kicked) MagicServer.INSTANCE.endPassive(player, ID, false, "You drop out of wind flight.");
    }
}
