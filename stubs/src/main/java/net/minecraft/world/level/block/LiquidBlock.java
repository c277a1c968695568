// Stand-in for net.minecraft.world.level.block.LiquidBlock: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** The block form of a fluid: LEVEL 0 is a source, 1..7 flowing (amount 8 - level). */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid) {
        super(false, false);
        this.fluid = fluid;
    }

    public FlowingFluid getFluid() { return fluid; }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> properties) { properties.add(LEVEL); }

    public FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(Math.max(1, 8 - level), false);
    }
}
