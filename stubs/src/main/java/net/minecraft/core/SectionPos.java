// Stand-in for net.minecraft.core.SectionPos: plain, written from Arcana Hub's callers alone.
package net.minecraft.core;

import net.minecraft.util.Mth;

/** A 16x16x16 section of blocks, by section coordinates. */
public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }

    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return Mth.floor(block) >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static SectionPos of(long packed) {
        BlockPos unpacked = BlockPos.of(packed);
        return new SectionPos(unpacked.getX(), unpacked.getY(), unpacked.getZ());
    }

    public static long asLong(int x, int y, int z) { return BlockPos.asLong(x, y, z); }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    /** Position inside the section packed as x << 8 | z << 4 | y. */
    public static short sectionRelativePos(BlockPos pos) {
        return (short) ((pos.getX() & 15) << 8 | (pos.getZ() & 15) << 4 | (pos.getY() & 15));
    }

    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }

    /** The block position of a packed section-relative position inside this section. */
    public BlockPos relativeToBlockPos(short relative) {
        return new BlockPos(minBlockX() + (relative >>> 8 & 15), minBlockY() + (relative & 15),
                minBlockZ() + (relative >>> 4 & 15));
    }
}
