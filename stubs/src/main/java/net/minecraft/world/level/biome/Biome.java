// Stand-in for net.minecraft.world.level.biome.Biome: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A biome; levels know them by key. */
public class Biome {
    /** The biome a chunk has until one is set: plains, nether wastes or the end by dimension. */
    public static ResourceKey<Biome> defaultFor(ResourceKey<Level> dimension) {
        String name = dimension == Level.NETHER ? "nether_wastes" : dimension == Level.END ? "the_end" : "plains";
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
