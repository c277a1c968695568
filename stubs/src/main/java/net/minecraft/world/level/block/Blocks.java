// Stand-in for net.minecraft.world.level.block.Blocks: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = register("air", new Block(true, false));
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block OBSIDIAN = register("obsidian", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block OAK_LOG = register("oak_log", new Block());
    public static final Block FARMLAND = register("farmland", new Block());
    public static final Block CHEST = register("chest", new Block());
    public static final Block ENDER_CHEST = register("ender_chest", new Block());
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block());
    public static final Block DISPENSER = register("dispenser", new DispenserBlock());
    public static final Block FIRE = register("fire", new FireBlock());
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));

    static {
        // Only oak planks and oak logs burn in this stub, with no odds; Minecraft's FireBlock
        // bootstrap makes many more blocks flammable, each with encouragement and flammability
        // values.
        FireBlock fire = (FireBlock) FIRE;
        fire.setFlammable(OAK_PLANKS);
        fire.setFlammable(OAK_LOG);
    }

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
