// Stand-in for net.minecraft.world.inventory.MenuType: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.inventory;

public class MenuType<T> {
    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(this));
    }
}
