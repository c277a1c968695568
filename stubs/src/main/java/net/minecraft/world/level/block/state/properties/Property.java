// Stand-in for net.minecraft.world.level.block.state.properties.Property: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property and the values it can take. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }

    @Override
    public String toString() { return name; }
}
