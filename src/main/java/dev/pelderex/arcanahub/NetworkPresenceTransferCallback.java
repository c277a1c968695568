/*
 * Wraps a packet send listener so that the given success or failure runnable runs first and the
 * wrapped listener, which may be null, runs after it. onFailure returns the wrapped listener's
 * replacement packet, or null when there is none. Both runnables are run without a null check, so
 * they must be given.
 */
package dev.pelderex.arcanahub;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;

/** Runs a callback on the outcome of a transfer packet, then the wrapped listener. */
public final class NetworkPresenceTransferCallback implements PacketSendListener {
    private final PacketSendListener delegate;
    private final Runnable success;
    private final Runnable failure;

    public NetworkPresenceTransferCallback(PacketSendListener delegate, Runnable success, Runnable failure) {
        this.delegate = delegate;
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onSuccess() {
        success.run();
        if (delegate != null) {
            delegate.onSuccess();
        }
    }

    @Override
    public Packet<?> onFailure() {
        failure.run();
        return delegate == null ? null : delegate.onFailure();
    }
}
