/*
 * Catches each packet at the head of this send overload and applies two checks in a fixed order.
 * LobbyRules may drop the packet first, and only packets it lets through are handed to
 * OreSightReveal before the original send runs.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.LobbyRules;
import dev.pelderex.arcanahub.OreSightReveal;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The outbound counterpart of PacketReceiveMixin: drops what the lobby holds back, else lets Ore Sight's finds through AntiXray. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class PacketSendMixin {
    /**
     * The descriptor matches only the overload that takes a PacketSendListener.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void arcanaHub$beforeSend(Packet<?> packet, PacketSendListener listener, CallbackInfo info) {
        // The double cast reaches the listener instance this mixin is merged into, which both
        // helpers need.
        ServerCommonPacketListenerImpl self = (ServerCommonPacketListenerImpl) (Object) this;
        if (LobbyRules.holdBack(self, packet)) info.cancel();
        else OreSightReveal.beforeSend(self, packet);
    }
}
