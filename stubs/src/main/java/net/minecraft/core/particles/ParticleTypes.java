// Stand-in for net.minecraft.core.particles.ParticleTypes: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType POOF = simple("poof");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType GLOW = simple("glow");
    /**
     * The dust type has no codec or stream codec here, unlike vanilla's, which has both.
     */
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            ResourceLocation.withDefaultNamespace("dust"), new ParticleType<DustParticleOptions>(false) {
            });

    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name),
                new SimpleParticleType(false));
    }
}
