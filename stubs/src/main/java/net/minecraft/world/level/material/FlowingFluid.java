// Stand-in for net.minecraft.world.level.material.FlowingFluid: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Water or lava, source or flowing. A tick spreads one step: straight down when it can, else to
 * each side with one less amount, each step asked of canSpreadTo first.
 */
public abstract class FlowingFluid extends Fluid {
    protected FlowingFluid(Set<ResourceLocation> tags) {
        super(tags);
    }

    public abstract Fluid getSource();
    public abstract Fluid getFlowing();
    /** The block this fluid's states are placed as. */
    protected abstract LiquidBlock block();

    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, true, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, false, falling); }

    @Override
    public FluidState defaultFluidState() { return this == getSource() ? getSource(false) : getFlowing(7, false); }

    @Override
    public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        return block().defaultBlockState().setValue(LiquidBlock.LEVEL, state.isSource() ? 0 : Math.min(15, 8 - state.getAmount()));
    }

    /**
     * One step of flow from {@code pos}. Lava with water beside or above it hardens instead (a
     * source into obsidian, flowing lava into cobblestone), as NeoForge's fluid-place event lets it.
     */
    public void tick(Level level, BlockPos pos, FluidState state) {
        if (state.is(FluidTags.LAVA)) {
            for (Direction direction : new Direction[] {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
                if (!level.getFluidState(pos.relative(direction)).is(FluidTags.WATER)) continue;
                BlockEvent.FluidPlaceBlockEvent event = new BlockEvent.FluidPlaceBlockEvent(level, pos, pos,
                        (state.isSource() ? Blocks.OBSIDIAN : Blocks.COBBLESTONE).defaultBlockState());
                NeoForge.EVENT_BUS.post(event);
                level.setBlock(pos, event.getNewState(), Block.UPDATE_ALL);
                return;
            }
        }
        BlockState here = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        if (canSpreadTo(level, pos, here, Direction.DOWN, below, belowState, belowState.getFluidState(), getFlowing())) {
            spreadTo(level, below, belowState, Direction.DOWN, getFlowing(8, true));
            return;
        }
        int next = state.getAmount() - 1;
        if (next < 1 || !belowState.blocksMotion() && belowState.getFluidState().isEmpty()) return;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos to = pos.relative(direction);
            BlockState toState = level.getBlockState(to);
            if (canSpreadTo(level, pos, here, direction, to, toState, toState.getFluidState(), getFlowing())) {
                spreadTo(level, to, toState, direction, getFlowing(next, false));
            }
        }
    }

    /** Whether this fluid may flow from one block into the next. */
    protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromBlockState, Direction direction,
                                  BlockPos toPos, BlockState toBlockState, FluidState toFluidState, Fluid fluid) {
        return toBlockState.canBeReplaced() && !toFluidState.isSource()
                && (toFluidState.isEmpty() || toFluidState.getType().isSame(fluid) && toFluidState.getAmount() < 7);
    }

    protected void spreadTo(Level level, BlockPos pos, BlockState blockState, Direction direction, FluidState fluidState) {
        level.setBlock(pos, fluidState.createLegacyBlock(), Block.UPDATE_ALL);
    }
}
