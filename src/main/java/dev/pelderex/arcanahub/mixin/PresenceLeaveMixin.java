/*
 * Tracks whether ServerGamePacketListenerImpl is inside onDisconnect and, if so, lets
 * NetworkPresenceMessages.left rewrite the leave message that removePlayerFromWorld broadcasts,
 * using the transfer state PresenceTransferMixin adds to the same listener. A removal outside
 * onDisconnect keeps the original message but still consumes any remembered transfer destination.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.NetworkPresenceMessages;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class PresenceLeaveMixin {
    @Shadow public ServerPlayer player;

    /**
     * Set at the head of onDisconnect and cleared at its tail; read only when the leave message is
     * built.
     */
    @Unique private boolean arcanaHub$disconnecting;

    @Inject(method = "onDisconnect", at = @At("HEAD"), require = 1)
    private void arcanaHub$disconnectStarted(final DisconnectionDetails details, final CallbackInfo info) { arcanaHub$disconnecting = true; }

    @Inject(method = "onDisconnect", at = @At("TAIL"), require = 1)
    private void arcanaHub$disconnectFinished(final DisconnectionDetails details, final CallbackInfo info) { arcanaHub$disconnecting = false; }

    @ModifyArg(method = "removePlayerFromWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"),
            index = 0, require = 1)
    private Component arcanaHub$leftMessage(final Component original) {
        // Outside a disconnect the message is left as it is.
        if (!arcanaHub$disconnecting) {
            // Taking the destination clears it, so a transfer remembered earlier cannot tag a
            // later disconnect message.
            if (this instanceof NetworkPresenceMessages.TransferState state) {
                state.arcanaHub$takeTransferDestination();
            }
            return original;
        }
        // The cast holds because this listener extends ServerCommonPacketListenerImpl, which
        // PresenceTransferMixin makes implement TransferState.
        return NetworkPresenceMessages.left(original, (NetworkPresenceMessages.TransferState) this);
    }
}
