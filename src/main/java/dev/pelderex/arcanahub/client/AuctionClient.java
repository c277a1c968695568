/*
 * Carries auction views from the server to the auction screen and sends auction requests back to
 * the server.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.auction.AuctionPackets;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AuctionClient {
    private AuctionClient() {}

    /**
     * An open auction screen takes each view; otherwise a new screen opens only if the view asks
     * to open and a local player exists.
     */
    static void receive(AuctionPackets.View view) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof AuctionScreen screen) screen.accept(view);
        else if (view.open() && minecraft.player != null) minecraft.setScreen(new AuctionScreen(view));
    }

    static void send(AuctionPackets.Request request) {
        PacketDistributor.sendToServer(request);
    }
}
