// Stand-in for net.minecraft.core.component.DataComponentType: plain, written from Arcana Hub's callers alone.
package net.minecraft.core.component;

import net.minecraft.resources.ResourceLocation;

/** The key of one kind of item data; compared by identity. */
public class DataComponentType<T> {
    private final ResourceLocation id;

    public DataComponentType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
