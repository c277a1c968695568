// Stand-in for net.minecraft.core.component.DataComponentPatch: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components a stack changes from its item's defaults. */
public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Object> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
        this.changes = new LinkedHashMap<>(changes);
    }

    public boolean isEmpty() { return changes.isEmpty(); }
    public int size() { return changes.size(); }

    @Override
    public String toString() { return changes.toString(); }
}
