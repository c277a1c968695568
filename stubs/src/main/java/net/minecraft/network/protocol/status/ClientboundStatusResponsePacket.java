// Stand-in for net.minecraft.network.protocol.status.ClientboundStatusResponsePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.status;

public record ClientboundStatusResponsePacket(ServerStatus status) implements net.minecraft.network.protocol.Packet<net.minecraft.network.PacketListener> {
    @Override
    public String toString() {
        return "status: " + ServerStatus.toJson(status);
    }
}
