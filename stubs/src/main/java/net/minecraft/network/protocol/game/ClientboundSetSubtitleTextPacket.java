// Stand-in for net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundSetSubtitleTextPacket(net.minecraft.network.chat.Component text) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "subtitle: " + text.getString();
    }
}
