// Stand-in for net.minecraft.core.HolderLookup: plain, written from Arcana Hub's callers alone.
package net.minecraft.core;

public interface HolderLookup {
    /** What the save and load code passes along to reach the registries. */
    interface Provider {
    }
}
