/*
 * Asks LobbyRules.ignore about every serverbound custom payload at the head of handleCustomPayload
 * and cancels handling when it returns true.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbyRules;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops custom payloads the lobby rules ignore before any handler sees them. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class PacketReceiveMixin {
    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$lobbyMagic(ServerboundCustomPayloadPacket packet, CallbackInfo info) {
        // require = 1 fails startup if the hook is missing; the cast through Object gives the
        // listener instance as its real type.
        if (LobbyRules.ignore((ServerCommonPacketListenerImpl) (Object) this, packet)) info.cancel();
    }
}
