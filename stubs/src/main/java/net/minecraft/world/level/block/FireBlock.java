// Stand-in for net.minecraft.world.level.block.FireBlock: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fire, without chance: each tick it burns away every flammable neighbour, spreads into each air
 * block beside it that touches something flammable, and goes out when nothing flammable is left.
 */
public class FireBlock extends Block {
    private final Set<Block> flammable = new CopyOnWriteArraySet<>();

    public FireBlock() {
        super(false, false);
    }

    public void setFlammable(Block block) { flammable.add(block); }

    public boolean canBurn(BlockState state) { return flammable.contains(state.getBlock()); }

    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
        boolean fuel = false;
        for (Direction direction : Direction.values()) {
            BlockPos target = pos.relative(direction);
            if (level.getBlockState(target).isAir() && touchesFuel(level, target)) {
                level.setBlock(target, defaultBlockState(), 3);
            }
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (canBurn(level.getBlockState(neighbour))) {
                fuel = true;
                checkBurnOut(level, neighbour, direction);
            }
        }
        if (!fuel) level.removeBlock(pos, false);
    }

    /** A flammable block beside the fire burns away. */
    protected void checkBurnOut(Level level, BlockPos pos, Direction face) {
        level.removeBlock(pos, false);
    }

    private boolean touchesFuel(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) if (canBurn(level.getBlockState(pos.relative(direction)))) return true;
        return false;
    }
}
