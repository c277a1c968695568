// Stand-in for net.minecraft.network.protocol.Packet: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol;

/** A message on the wire; each clientbound stand-in's toString() is its short plain-text line. */
public interface Packet<T extends net.minecraft.network.PacketListener> {
}
