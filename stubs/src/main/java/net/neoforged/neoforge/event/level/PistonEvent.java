// Stand-in for net.neoforged.neoforge.event.level.PistonEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    /** The way the piston faces. */
    public Direction getDirection() { return direction; }
    /** The block in front of the piston's face. */
    public BlockPos getFaceOffsetPos() { return getPos().relative(direction); }
    public PistonMoveType getPistonMoveType() { return moveType; }

    /** A resolver for the blocks this move pushes or breaks (call resolve() first). */
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level ? new PistonStructureResolver(level, getPos(), direction, moveType.isExtend) : null;
    }

    /** Before the piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }

    public static class Post extends PistonEvent {
        public Post(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }

    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) { this.isExtend = isExtend; }
    }
}
