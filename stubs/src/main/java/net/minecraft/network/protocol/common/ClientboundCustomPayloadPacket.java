// Stand-in for net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.common;

public record ClientboundCustomPayloadPacket(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    @Override
    public String toString() {
        return "payload: " + payload.type().id() + " " + payload;
    }
}
