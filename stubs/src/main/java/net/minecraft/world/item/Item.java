// Stand-in for net.minecraft.world.item.Item: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final int maxStackSize;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    /** The translation key, with the id's path in words ("golden_shovel" -> "Golden Shovel") as its text. */
    public Component getName(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        // Unlike Minecraft, whose Item.getName gives a translatable component with no fallback,
        // this stub sets the path in words as the fallback text, so an untranslated name still
        // reads as "Golden Shovel".
        return MutableComponent.create(new TranslatableContents(getDescriptionId(), id == null ? null : words(id.getPath()), null));
    }

    public static String words(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("[_/.]")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
