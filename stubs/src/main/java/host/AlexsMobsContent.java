// Stand-in for Alex's Mobs' Transmutation Table (its block and menu type under alexsmobs:): plain, written from Arcana Hub's callers alone.
package host;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;

/** Registered when BuiltInRegistries boots: the table's block and its menu type share one id. */
public final class AlexsMobsContent {
    static final ResourceLocation TABLE = ResourceLocation.fromNamespaceAndPath("alexsmobs", "transmutation_table");
    public static final Block TRANSMUTATION_TABLE = Registry.register(BuiltInRegistries.BLOCK, TABLE, new Block());
    public static final MenuType<?> TRANSMUTATION_MENU = Registry.register(BuiltInRegistries.MENU, TABLE, new MenuType<>());

    private AlexsMobsContent() {}
}
