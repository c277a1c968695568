// Stand-in for net.minecraft.world.level.material.Fluids: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Fluids {
    private static final ResourceLocation WATER_TAG = ResourceLocation.withDefaultNamespace("water");
    private static final ResourceLocation LAVA_TAG = ResourceLocation.withDefaultNamespace("lava");

    public static final Fluid EMPTY = register("empty", new Fluid(Set.of()) {
        private final FluidState state = new FluidState(this, 0, false, false);
        @Override public FluidState defaultFluidState() { return state; }
        @Override public BlockState createLegacyBlock(FluidState s) { return Blocks.AIR.defaultBlockState(); }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", fluid(WATER_TAG));
    public static final FlowingFluid WATER = register("water", fluid(WATER_TAG));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", fluid(LAVA_TAG));
    public static final FlowingFluid LAVA = register("lava", fluid(LAVA_TAG));

    /**
     * Each fluid's tag membership is fixed here when it is built, from one tag location. In the
     * game, fluid tags such as minecraft:water come from data packs and are bound when those packs
     * load.
     */
    private static FlowingFluid fluid(ResourceLocation tag) {
        boolean water = tag == WATER_TAG;
        return new FlowingFluid(Set.of(tag)) {
            @Override public Fluid getSource() { return water ? WATER : LAVA; }
            @Override public Fluid getFlowing() { return water ? FLOWING_WATER : FLOWING_LAVA; }
            @Override protected LiquidBlock block() { return (LiquidBlock) (water ? Blocks.WATER : Blocks.LAVA); }
        };
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
