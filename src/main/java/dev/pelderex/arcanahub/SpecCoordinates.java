package dev.pelderex.arcanahub;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps coordinates hidden from players who are being watched by moderation.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class SpecCoordinates {

    private SpecCoordinates() {
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The cheap tick check comes first. Since each player's tickCount counts from their own
        // start, players fall on different ticks, each about every two seconds at 20 TPS.
        if (player.tickCount % 40 != 0 || !HubConfig.network() || !Moderation.watching(player)) {
            return;
        }
        // Re-applied every 40 ticks rather than every tick.
        Moderation.hideCoordinates(player);
    }
}
