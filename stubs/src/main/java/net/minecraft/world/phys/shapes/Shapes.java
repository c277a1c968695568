// Stand-in for net.minecraft.world.phys.shapes.Shapes: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Box(null);
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // If min exceeds max on any axis, this stub returns the empty shape. The game's Shapes.box
        // throws IllegalArgumentException in that case.
        return minX >= maxX || minY >= maxY || minZ >= maxZ ? EMPTY : new Box(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private static final class Box extends VoxelShape {
        private final AABB box;

        Box(AABB box) { this.box = box; }

        @Override
        public boolean isEmpty() { return box == null; }

        @Override
        public double min(Direction.Axis axis) {
            if (box == null) return Double.POSITIVE_INFINITY;
            return switch (axis) { case X -> box.minX; case Y -> box.minY; case Z -> box.minZ; };
        }

        @Override
        public double max(Direction.Axis axis) {
            if (box == null) return Double.NEGATIVE_INFINITY;
            return switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; };
        }
    }
}
