// Stand-in for net.minecraft.network.PacketListener: plain, written from Arcana Hub's callers alone.
package net.minecraft.network;

public interface PacketListener {
}
