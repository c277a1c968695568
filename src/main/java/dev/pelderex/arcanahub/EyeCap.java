package dev.pelderex.arcanahub;

import java.lang.reflect.Field;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * Caps how many eyes Mods and Admins may hold on network servers. Other ranks are not capped.
 *
 * <p>Applies only if the running Arcana has an eye limit hook; otherwise this does nothing.
 */
@EventBusSubscriber(modid = "arcana_hub")
public final class EyeCap {

    /** What a Mod or an Admin may hold. */
    static final int STAFF_EYES = 2;

    private EyeCap() {
    }

    /** The rule handed to Arcana. No cap off network servers. */
    static int limit(ServerPlayer player) {
        if (!HubConfig.network()) {
            // Integer.MAX_VALUE stands for no cap.
            return Integer.MAX_VALUE;
        }
        Ranks.Rank rank = Ranks.of(player.getUUID());
        // Only Mods and Admins are capped.
        return rank == Ranks.Rank.MOD || rank == Ranks.Rank.ADMIN ? STAFF_EYES : Integer.MAX_VALUE;
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        try {
            // Looked up by name so this works with Arcana builds that lack the limits class.
            Field field = Class.forName("dev.arcana.magic.eyes.EyeLimits").getField("limit");
            ToIntFunction<ServerPlayer> rule = EyeCap::limit;
            field.set(null, rule);
            ArcanaHub.LOG.info("[Arcana Hub] Eye cap: Mods and Admins hold at most {} eyes", STAFF_EYES);
        } catch (ReflectiveOperationException | LinkageError absent) {
            ArcanaHub.LOG.info("[Arcana Hub] Eye cap: this Arcana has no eye limits; staff eyes are not capped");
        }
    }
}
