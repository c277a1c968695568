// Stand-in for net.minecraft.world.level.block.DispenserBlock: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class DispenserBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    /**
     * States here lack Minecraft's TRIGGERED property.
     */
    @Override
    protected void createBlockStateDefinition(List<Property<?>> properties) { properties.add(FACING); }
}
