// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener extends net.minecraft.network.PacketListener {
}
