// Stand-in for net.minecraft.network.protocol.common.ClientboundTransferPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.common;

public record ClientboundTransferPacket(String host, int port) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    @Override
    public String toString() {
        return "transfer: " + host + ":" + port;
    }
}
