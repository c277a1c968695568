// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundSetTitleTextPacket(net.minecraft.network.chat.Component text) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "title: " + text.getString();
    }
}
