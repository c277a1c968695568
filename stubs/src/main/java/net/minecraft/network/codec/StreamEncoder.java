// Stand-in for net.minecraft.network.codec.StreamEncoder: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
