// Stand-in for net.minecraft.world.level.border.WorldBorder: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square centred on (centerX, centerZ), {@code size} blocks wide. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX;
    private double centerZ;
    /**
     * Size stays fixed here; Minecraft's border can also move between sizes over time and has
     * damage and warning settings.
     */
    private double size = MAX_SIZE;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public double getMinX() { return centerX - size / 2.0; }
    public double getMaxX() { return centerX + size / 2.0; }
    public double getMinZ() { return centerZ - size / 2.0; }
    public double getMaxZ() { return centerZ + size / 2.0; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) { this.size = Math.min(size, MAX_SIZE); }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
}
