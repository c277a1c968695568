// Stand-in for net.minecraft.nbt.NbtAccounter: plain, written from Arcana Hub's callers alone.
package net.minecraft.nbt;

/** Counts the bytes read against a quota. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("NBT tag is too big: " + usage + " bytes, over " + quota);
    }

    public long getUsage() {
        return usage;
    }
}
