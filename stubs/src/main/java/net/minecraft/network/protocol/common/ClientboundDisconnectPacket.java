// Stand-in for net.minecraft.network.protocol.common.ClientboundDisconnectPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.common;

/** The kick line a server sends before closing a player's connection. */
public record ClientboundDisconnectPacket(net.minecraft.network.chat.Component reason) implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
    @Override
    public String toString() {
        return "disconnect: " + reason.getString();
    }
}
