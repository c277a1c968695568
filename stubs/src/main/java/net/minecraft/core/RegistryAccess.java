// Stand-in for net.minecraft.core.RegistryAccess: plain, written from Arcana Hub's callers alone.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The built-in registries, frozen; what a server hands out. */
    Frozen EMPTY = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}
