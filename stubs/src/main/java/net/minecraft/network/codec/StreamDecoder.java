// Stand-in for net.minecraft.network.codec.StreamDecoder: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
