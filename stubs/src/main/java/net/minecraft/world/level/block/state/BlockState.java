// Stand-in for net.minecraft.world.level.block.state.BlockState: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties; an immutable value. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.isAir(); }
    /**
     * Both follow hasCollision alone in this stub; Minecraft derives blocksMotion and isSolid per
     * block.
     */
    public boolean blocksMotion() { return block.hasCollision(); }
    public boolean isSolid() { return block.hasCollision(); }
    /**
     * Only air and liquids are replaceable here; Minecraft also replaces blocks such as short
     * grass.
     */
    public boolean canBeReplaced() { return isAir() || block instanceof LiquidBlock; }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public FluidState getFluidState() {
        return block instanceof LiquidBlock liquid ? liquid.getFluidState(this) : Fluids.EMPTY.defaultFluidState();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        // Each call builds a new state compared by value; Minecraft returns one cached instance
        // per combination.
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return 31 * System.identityHashCode(block) + values.hashCode(); }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringBuilder out = new StringBuilder(block.toString()).append('[');
        values.forEach((p, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(v));
        return out.append(']').toString();
    }
}
