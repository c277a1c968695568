// Stand-in for net.minecraft.world.item.Items: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike Minecraft's Items, which declares every vanilla item, this stub declares only these, and
 * each is a plain Item except the three buckets.
 */
public class Items {
    public static final Item AIR = register("air", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", 1);
    public static final Item POTION = register("potion", 1);
    public static final Item SPLASH_POTION = register("splash_potion", 1);
    public static final Item LINGERING_POTION = register("lingering_potion", 1);
    public static final Item TIPPED_ARROW = register("tipped_arrow", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    public static final Item FILLED_MAP = register("filled_map", 64);
    public static final Item FIREWORK_STAR = register("firework_star", 64);
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", 1);
    public static final Item OMINOUS_BOTTLE = register("ominous_bottle", 64);
    public static final Item GOAT_HORN = register("goat_horn", 1);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    // The buckets: BucketItem.emptyContents is where the claims keep fluids out (GAPS §2 D).
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));

    private static Item register(String name, int maxStackSize) {
        return register(name, new Item(new Item.Properties().stacksTo(maxStackSize)));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
