// Stand-in for Arcana's spell book lookup (dev.arcana.magic.progression.SpellBooks): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;

public final class SpellBooks {
    private SpellBooks() {}

    /** The catalog's tome with this id, or null. */
    public static MagicCatalog.Tome find(MagicCatalog.Data data, String id) {
        return data.tomes().get(id);
    }
}
