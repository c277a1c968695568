/*
 * Adds to each common packet listener a remembered transfer destination with an expiry, guarded by
 * an attempt counter. When network mode is on and a ClientboundTransferPacket is sent, the send
 * listener is wrapped so one outcome stores the destination and the other clears it, but only if
 * no newer begin, remember or take happened meanwhile. rememberTransfer sets a destination
 * directly, and takeTransferDestination returns and clears it, giving null once expired. Every
 * method touching this state is synchronized on the listener.
 */
package dev.pelderex.arcanahub.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.pelderex.arcanahub.HubConfig;
import dev.pelderex.arcanahub.NetworkPresenceMessages;
import dev.pelderex.arcanahub.NetworkPresenceTransferCallback;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerCommonPacketListenerImpl.class)
abstract class PresenceTransferMixin implements NetworkPresenceMessages.TransferState {
    @Unique private String arcanaHub$transferDestination;
    /**
     * A System.nanoTime deadline, 0 when nothing is remembered.
     */
    @Unique private long arcanaHub$transferDeadline;
    /**
     * Bumped by every change, so a callback holding an older number knows it was superseded and
     * does nothing.
     */
    @Unique private long arcanaHub$transferAttempt;

    @ModifyArg(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;Z)V"),
            index = 1, require = 1)
    private PacketSendListener arcanaHub$transferWrite(final PacketSendListener original, @Local(argsOnly = true) final Packet<?> packet) {
        // Any other packet, or network mode off, keeps the original listener unchanged.
        if (!HubConfig.network() || !(packet instanceof ClientboundTransferPacket transfer)) return original;
        // Beginning clears the previous destination at once, so a take during the send returns
        // null.
        final long attempt = arcanaHub$beginTransfer();
        // The destination text is built now from the packet's host and port, before the send
        // completes.
        final String destination = NetworkPresenceMessages.transferDestination(transfer.host(), transfer.port());
        // Both callbacks carry this attempt's number; one records the destination, the other
        // clears it.
        return new NetworkPresenceTransferCallback(
                original, () -> arcanaHub$completeTransfer(attempt, destination), () -> arcanaHub$completeTransfer(attempt, null));
    }

    @Unique
    private synchronized long arcanaHub$beginTransfer() {
        arcanaHub$transferDestination = null;
        arcanaHub$transferDeadline = 0L;
        return ++arcanaHub$transferAttempt;
    }

    @Unique
    private synchronized void arcanaHub$completeTransfer(final long attempt, final String destination) {
        // Example: begin returns 5; if a remember bumps the counter to 6 before the callback, 5
        // differs from 6 and the stale result is dropped.
        if (attempt != arcanaHub$transferAttempt) return;
        // Bumping after completing makes any later callback for the same attempt a no-op.
        ++arcanaHub$transferAttempt;
        arcanaHub$transferDestination = destination;
        // A remembered destination stays valid for 20 seconds.
        arcanaHub$transferDeadline = destination == null ? 0L
                : System.nanoTime() + 20000000000L;
    }

    /**
     * Sets a destination without a packet send and voids any pending attempt; null clears it.
     */
    @Override
    public synchronized void arcanaHub$rememberTransfer(final String destination) {
        ++arcanaHub$transferAttempt;
        arcanaHub$transferDestination = destination;
        arcanaHub$transferDeadline = destination == null ? 0L
                : System.nanoTime() + 20000000000L;
    }

    @Override
    public synchronized String arcanaHub$takeTransferDestination() {
        // Bumping here stops a pending send callback from restoring a destination after it was
        // consumed.
        ++arcanaHub$transferAttempt;
        final String destination = arcanaHub$transferDestination;
        final long deadline = arcanaHub$transferDeadline;
        arcanaHub$transferDestination = null;
        arcanaHub$transferDeadline = 0L;
        // Fields are cleared either way. Example: 5 s after being set the difference is positive
        // and the destination is returned; after 20 s it is negative and null is returned.
        return deadline - System.nanoTime() > 0L ? destination : null;
    }
}
