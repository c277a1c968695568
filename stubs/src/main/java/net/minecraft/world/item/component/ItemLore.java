// Stand-in for net.minecraft.world.item.component.ItemLore: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.item.component;

public record ItemLore(java.util.List<net.minecraft.network.chat.Component> lines) {
    public ItemLore {
        lines = java.util.List.copyOf(lines);
    }
}
