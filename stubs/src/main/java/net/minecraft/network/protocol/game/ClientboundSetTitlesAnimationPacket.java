// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "title times: " + fadeIn + "/" + stay + "/" + fadeOut;
    }
}
