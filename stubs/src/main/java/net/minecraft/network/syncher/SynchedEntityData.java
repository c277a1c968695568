// Stand-in for net.minecraft.network.syncher.SynchedEntityData: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/** An entity's synched values: each slot keeps its default, its current value and a dirty flag. */
public class SynchedEntityData {
    private final TreeMap<Integer, Item<?>> items = new TreeMap<>();
    private boolean dirty;

    /**
     * Defines slots on the live object, where Minecraft defines them through a builder before the
     * data is made.
     */
    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        items.put(accessor.id(), new Item<>(accessor, value));
    }

    public boolean has(EntityDataAccessor<?> accessor) {
        return items.containsKey(accessor.id());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        Item<?> item = items.get(accessor.id());
        if (item == null) throw new IllegalArgumentException("Unknown entity data slot " + accessor.id());
        return (T) item.value;
    }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        Item<T> item = (Item<T>) items.get(accessor.id());
        // A slot that was never defined gets defined on its first set with a null default, so it
        // counts as non-default from then on; Minecraft fails on such a slot instead.
        if (item == null) {
            define(accessor, value);
            item = (Item<T>) items.get(accessor.id());
            item.initial = null;
        }
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The values changed since the last pack, clearing their flags; null when none. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (Item<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }

    /** The values that differ from their defaults; null when none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (Item<?> item : items.values()) {
            if (!Objects.equals(item.initial, item.value)) out.add(item.value());
        }
        return out.isEmpty() ? null : out;
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        T initial;
        T value;
        boolean dirty;

        Item(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), value);
        }

        @Override
        public String toString() {
            return id + "=" + value;
        }
    }
}
