// Stand-in for Arcana's eye powers (dev.arcana.magic.eyes.EyePowers): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.eyes;

import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class EyePowers {
    private EyePowers() {}

    /** What an eye's identification shows the viewer about the target: a player's rank and EP. */
    public static Component describe(ServerPlayer viewer, Entity target) {
        if (!(target instanceof ServerPlayer player)) return Component.literal(target.getName().getString() + ": no magic");
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        return Component.literal(player.getGameProfile().getName() + ": " + profile.rank.label() + ", EP " + profile.ep);
    }
}
