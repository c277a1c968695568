// Stand-in for Arcana's scouter (dev.arcana.magic.scouter.ScouterService): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.scouter;

import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ScouterService {
    private ScouterService() {}

    /** Shows the viewer a scouter reading of another player: rank, EP and Insight. */
    public static void player(ServerPlayer viewer, ServerPlayer target) {
        MagicProfile profile = MagicServer.INSTANCE.profile(target);
        viewer.sendSystemMessage(Component.literal("Scouter: " + target.getGameProfile().getName() + ", "
                + profile.rank.label() + ", EP " + profile.ep + ", Insight " + profile.knowledge));
    }
}
