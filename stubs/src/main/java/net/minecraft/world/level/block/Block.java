// Stand-in for net.minecraft.world.level.block.Block: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block: whether it is air, whether it collides, and its default state. */
public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final boolean air;
    private final boolean collision;
    private final BlockState defaultState;

    public Block() { this(false, true); }

    protected Block(boolean air, boolean collision) {
        this.air = air;
        this.collision = collision;
        List<Property<?>> properties = new ArrayList<>();
        createBlockStateDefinition(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().getFirst());
        this.defaultState = new BlockState(this, values);
    }

    /** The properties this block's states carry; each starts at its first possible value. */
    protected void createBlockStateDefinition(List<Property<?>> properties) {
    }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isAir() { return air; }
    public boolean hasCollision() { return collision; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
