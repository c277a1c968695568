// Stand-in for net.minecraft.commands.arguments.item.ItemInput: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;

/** The item an ItemArgument read. */
public class ItemInput {
    private final Item item;

    public ItemInput(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
