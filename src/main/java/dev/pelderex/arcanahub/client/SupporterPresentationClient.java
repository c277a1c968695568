/*
 * Holds supporter priorities from the server and uses them to reorder player list entries around
 * the original comparator. Snapshots feed the cache, and each client tick expires stale entries.
 * Login and logout clear the cache.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.supporter.SupporterPresentationPackets;
import dev.pelderex.arcanahub.supporter.SupporterPriorityCache;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "arcana_hub", value = Dist.CLIENT)
public final class SupporterPresentationClient {
    private static final SupporterPriorityCache PRIORITIES = new SupporterPriorityCache(System::nanoTime);

    private SupporterPresentationClient() {
    }

    public static void receive(SupporterPresentationPackets.Snapshot packet, Player connectionPlayer) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Drops snapshots when the given player is not the current local player or there is no
        // connection.
        if (connectionPlayer == null || minecraft.player != connectionPlayer
                || minecraft.getConnection() == null) return;
        PRIORITIES.receive(packet.sequence(), packet.entries());
    }

    public static Comparator<PlayerInfo> order(Comparator<PlayerInfo> original) {
        // Entries are keyed by profile UUID; the cache decides how priority combines with the
        // original ordering.
        return PRIORITIES.order(original, info -> info.getProfile().getId());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        PRIORITIES.expire();
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        PRIORITIES.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PRIORITIES.clear();
    }
}
