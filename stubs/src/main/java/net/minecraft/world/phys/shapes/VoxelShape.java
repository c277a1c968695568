// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A block's shape as one box inside the unit cube (or nothing). Make them with {@link Shapes}. */
public abstract class VoxelShape {
    public abstract boolean isEmpty();
    public abstract double min(Direction.Axis axis);
    public abstract double max(Direction.Axis axis);
}
