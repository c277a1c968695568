/*
 * Wires the client side of the hub. It registers the client config and, during client setup, makes
 * sure the multiplayer list entry exists and hooks each packet family to its receiver. On login it
 * reports installed mod ids and resets supporter auction terms; on logout it resets those terms
 * and the lobby flag. Each server menu sets the lobby flag and then either updates an open hub
 * screen or opens a new one.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.ArcanaHub;
import dev.pelderex.arcanahub.HubPackets;
import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterAuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterColorPackets;
import dev.pelderex.arcanahub.supporter.SupporterFlightPackets;
import dev.pelderex.arcanahub.supporter.SupporterPresentationPackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModInfo;

public final class HubClient {
    /**
     * Volatile so a write from one thread is seen by readers on another.
     */
    private static volatile boolean lobby;

    private HubClient() {}

    public static void init(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, HubClientConfig.SPEC);
        // enqueueWork runs the task on the main thread after parallel setup finishes.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> ArcanaHub.safe("the multiplayer list entry", ServerListEntry::ensure)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> HubPackets.client(HubClient::receive)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> AuctionPackets.client(AuctionClient::receive)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> SupporterAuctionPackets.client(SupporterAuctionClient::receive)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> SupporterPresentationPackets.client(SupporterPresentationClient::receive)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> SupporterColorPackets.client(SupporterColorClient::receive)));
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> SupporterFlightPackets.client(SupporterFlightClient::receive)));
        // Auction terms are reset on both login and logout so a lease from one server is not
        // reused on the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> SupporterAuctionClient.clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> SupporterAuctionClient.clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> lobby = false);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> reportMods());
    }

    private static void reportMods() {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Returns early when there is no connection or the server has no Mods channel, so the
        // packet only goes to a server that accepts it.
        if (listener == null || !listener.hasChannel(HubPackets.Mods.TYPE)) return;
        // Ids are deduplicated, sorted and capped at 512; with 600 mods installed, only the first
        // 512 ids in alphabetical order are sent.
        final List<String> ids = ModList.get().getMods().stream()
                .map(IModInfo::getModId).distinct().sorted().limit(512).toList();
        PacketDistributor.sendToServer(new HubPackets.Mods(ids));
    }

    /** Whether the last menu from the server said the player is in the lobby. */
    public static boolean lobby() {
        return lobby;
    }

    /**
     * The flag is stored before the screen check, so it updates even when no screen is shown and
     * the menu does not ask to open.
     */
    static void receive(HubPackets.Menu menu) {
        lobby = menu.lobby();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof HubScreen screen) screen.update(menu);
        else if (menu.open()) mc.setScreen(new HubScreen(menu));
    }
}
