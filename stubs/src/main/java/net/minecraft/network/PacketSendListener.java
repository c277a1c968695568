// Stand-in for net.minecraft.network.PacketSendListener: plain, written from Arcana Hub's callers alone.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public interface PacketSendListener {
    default void onSuccess() {
    }

    /** A packet to send instead, or null. */
    default Packet<?> onFailure() {
        return null;
    }

    static PacketSendListener thenRun(Runnable action) {
        return new PacketSendListener() {
            @Override
            public void onSuccess() {
                action.run();
            }

            @Override
            public Packet<?> onFailure() {
                action.run();
                return null;
            }
        };
    }
}
