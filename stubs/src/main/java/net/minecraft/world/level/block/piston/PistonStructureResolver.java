// Stand-in for net.minecraft.world.level.block.piston.PistonStructureResolver: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a piston move touches: a straight line in the push direction. Solid blocks are
 * pushed (at most 12), the first non-solid, non-air block is destroyed, and air ends the line.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Fills the lists; false when the line is too long or leaves the build height. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        if (!extending) {
            BlockState state = level.getBlockState(pos);
            if (state.blocksMotion()) toPush.add(pos);
            return true;
        }
        while (true) {
            if (level.isOutsideBuildHeight(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            if (!state.blocksMotion()) {
                toDestroy.add(pos);
                return true;
            }
            if (pos.equals(pistonPos) || toPush.size() >= MAX_PUSH_DEPTH) return false;
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
    public Direction getPushDirection() { return pushDirection; }
}
