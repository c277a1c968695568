// Stand-in for net.minecraft.core.particles.DustParticleOptions: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<?> getType() { return ParticleTypes.DUST; }

    @Override
    public String toString() { return "dust " + color.x + " " + color.y + " " + color.z + " " + scale; }
}
