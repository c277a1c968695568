// Stand-in for Arcana's registered content (dev.arcana.magic.server.MagicContent): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import dev.arcana.magic.eyes.EyeItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Arcana's items and the Spatial Anchor block, registered under "arcana" when BuiltInRegistries boots. */
public final class MagicContent {
    public static final Block SPATIAL_ANCHOR = Registry.register(BuiltInRegistries.BLOCK, id("spatial_anchor"), new Block());
    public static final Item WAND = item("wand", new Item(new Item.Properties().stacksTo(1)));
    public static final Item EYE = item("eye", new EyeItem(new Item.Properties().stacksTo(1)));
    public static final Item SOUL_PRISM = item("soul_prism", new SoulPrismItem(new Item.Properties().stacksTo(16)));
    /** A single spell's book; its "arcana_tome" custom data names it, e.g. "arcana:spell_book/arcana/fireball". */
    public static final Item SPELL_BOOK = item("spell_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TOME_OF_WINDS = item("tome_of_winds", new TomeItem("arcana:tome_of_winds"));
    public static final Item TOME_OF_STARS = item("tome_of_stars", new TomeItem("arcana:tome_of_stars"));
    public static final Item TOME_OF_EMBERS = item("tome_of_embers", new TomeItem("arcana:tome_of_embers"));
    public static final Item BOOK_GOD = item("book_god", new TomeItem("arcana:book_god"));

    /** A tome: the catalog's book it holds. */
    public static class TomeItem extends Item {
        private final String book;

        public TomeItem(String book) {
            super(new Item.Properties().stacksTo(1));
            this.book = book;
        }

        public String book() { return book; }
    }

    private MagicContent() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    private static Item item(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, id(path), item);
    }
}
