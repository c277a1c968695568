// Stand-in for net.minecraft.world.inventory.InventoryMenu: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own inventory menu; it has no menu type. */
public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
