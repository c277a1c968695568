/*
 * Keeps supporter name colors from the server in a cache and applies them to player name tags as
 * they render. The cache is cleared on every login and logout, so colors from one server do not
 * carry over to the next.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.supporter.SupporterColorCache;
import dev.pelderex.arcanahub.supporter.SupporterColorPackets;
import dev.pelderex.arcanahub.supporter.SupporterNameColors;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

@EventBusSubscriber(modid = "arcana_hub", value = Dist.CLIENT)
public final class SupporterColorClient {
    private static final SupporterColorCache COLORS = new SupporterColorCache(System::nanoTime);

    private SupporterColorClient() {
    }

    public static void receive(SupporterColorPackets.Snapshot packet, Player connectionPlayer) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Drops snapshots when the given player is not the current local player or there is no
        // connection.
        if (connectionPlayer == null || minecraft.player != connectionPlayer
                || minecraft.getConnection() == null) return;
        COLORS.receive(packet.sequence(), packet.entries());
    }

    /**
     * Lowest priority runs this after other handlers, so the color is applied to the tag content
     * they have already set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void nameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Players without a cached color keep their tag unchanged.
        final Integer color = COLORS.color(player.getUUID());
        if (color != null) event.setContent(SupporterNameColors.apply(event.getContent(),
                player.getGameProfile().getName(), color));
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        COLORS.clear();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        COLORS.clear();
    }
}
