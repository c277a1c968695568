/*
 * Tracks the flight permission lease the server grants the local player and reports whether a free
 * wind burst is available right now. Permission packets feed the lease with the connection, player
 * id, sequence and lease length. The lease is cleared on login and logout.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.supporter.FlightPermissionLease;
import dev.pelderex.arcanahub.supporter.SupporterFlightPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "arcana_hub", value = Dist.CLIENT)
public final class SupporterFlightClient {
    private static final FlightPermissionLease LEASE = new FlightPermissionLease();

    private SupporterFlightClient() {
    }

    public static void receive(SupporterFlightPackets.Permission packet, Player self) {
        final Minecraft game = Minecraft.getInstance();
        // Drops packets bound to a player other than the current local one.
        if (self != game.player || self == null) return;
        LEASE.accept(game.getConnection(), self.getUUID(), packet.player(),
                packet.sequence(), packet.wind(), packet.leaseMillis(), System.nanoTime());
    }

    public static boolean freeWindBurst() {
        final Minecraft game = Minecraft.getInstance();
        // Requires both that the last hub menu placed the player in the lobby and that the lease
        // is active for this connection and player.
        return HubClient.lobby() && game.player != null && LEASE.active(
                game.getConnection(), game.player.getUUID(), System.nanoTime());
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        LEASE.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        LEASE.clear();
    }
}
