/*
 * Shows another player's supporter rank as "Hidden" when SupporterRankVisibility hides it;
 * self-inspection and non-player targets keep the original label.
 */
package dev.pelderex.arcanahub.supporter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class SupporterInspectionPrivacy {
    private SupporterInspectionPrivacy() {}

    public static String rankLabel(String original, ServerPlayer viewer, Entity target) {
        return target instanceof ServerPlayer player && !viewer.getUUID().equals(player.getUUID())
                && SupporterRankVisibility.hidden(player) ? "Hidden" : original;
    }
}
