// Stand-in for net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.common;

public record ServerboundCustomPayloadPacket(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) implements net.minecraft.network.protocol.Packet<net.minecraft.network.PacketListener> {
    @Override
    public String toString() {
        return "payload to server: " + payload.type().id() + " " + payload;
    }
}
