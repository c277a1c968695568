// Stand-in for net.minecraft.util.datafix.DataFixTypes: plain, written from Arcana Hub's callers alone.
package net.minecraft.util.datafix;

/** Kinds of saved data an updater could upgrade; the stand-in upgrades nothing, so there are none. */
public enum DataFixTypes {
    ;
}
