// Stand-in for net.minecraft.core.particles.ParticleOptions: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
