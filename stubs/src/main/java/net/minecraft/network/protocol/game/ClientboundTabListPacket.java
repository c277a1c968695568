// Stand-in for net.minecraft.network.protocol.game.ClientboundTabListPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundTabListPacket(net.minecraft.network.chat.Component header, net.minecraft.network.chat.Component footer) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "tablist: " + header.getString() + " | " + footer.getString();
    }
}
