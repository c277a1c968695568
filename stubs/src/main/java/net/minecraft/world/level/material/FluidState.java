// Stand-in for net.minecraft.world.level.material.FluidState: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid, its amount (1..8; 0 for none) and whether it is a source. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;
    private final boolean falling;

    public FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isSource() { return source; }
    public boolean isFalling() { return falling; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    @Override
    public boolean equals(Object o) {
        // Compares the fields, so two separately built states with equal values count as equal. In
        // the game, each property combination has one shared fluid state, and states are compared
        // by identity.
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.source == source && f.falling == falling;
    }

    @Override
    public int hashCode() { return System.identityHashCode(type) * 31 + amount * 4 + (source ? 2 : 0) + (falling ? 1 : 0); }

    @Override
    public String toString() { return type + (isEmpty() ? "" : "[amount=" + amount + (source ? ",source" : "") + "]"); }
}
