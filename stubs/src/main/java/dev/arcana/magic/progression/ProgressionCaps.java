// Stand-in for Arcana's progression ceilings (dev.arcana.magic.progression.ProgressionCaps): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.progression;

public final class ProgressionCaps {
    /** The most Insight a profile holds. */
    public static final int INSIGHT = 1_000_000;

    private ProgressionCaps() {}
}
