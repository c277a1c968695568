/*
 * Rewrites the first argument of the broadcastSystemMessage call in placeNewPlayer, replacing the
 * vanilla join component with the one NetworkPresenceMessages.joined builds from it.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.NetworkPresenceMessages;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Names this server in the join line, as PresenceLeaveMixin does for the leave line. */
@Mixin(PlayerList.class)
abstract class PresenceJoinMixin {
    /**
     * Index 0 is the component; the boolean second argument stays as vanilla set it.
     */
    @ModifyArg(method = "placeNewPlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
            index = 0, require = 1)
    private Component arcanaHub$joinedMessage(final Component original) {
        return NetworkPresenceMessages.joined(original);
    }
}
