// Stand-in for net.minecraft.world.level.block.state.properties.DirectionProperty: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty create(String name) { return new DirectionProperty(name, List.of(Direction.values())); }
}
