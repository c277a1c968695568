// Stand-in for net.minecraft.world.level.material.Fluid: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid and the tags it is in (e.g. minecraft:water, minecraft:lava). */
public abstract class Fluid {
    private final Set<ResourceLocation> tags;

    protected Fluid(Set<ResourceLocation> tags) {
        this.tags = Set.copyOf(tags);
    }

    public abstract FluidState defaultFluidState();

    /** The block a state of this fluid is placed as. */
    public abstract BlockState createLegacyBlock(FluidState state);

    public boolean isSame(Fluid other) { return other == this; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag.location()); }

    @Override
    public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
