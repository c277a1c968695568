// Stand-in for net.minecraft.world.entity.player.Inventory: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> part : compartments) {
            if (slot < part.size()) return part.get(slot);
            slot -= part.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> part : compartments) {
            if (slot < part.size()) { part.set(slot, stack); return; }
            slot -= part.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.split(count);
    }

    /** Merges into matching stacks of the main inventory, then fills free slots; shrinks the stack
     *  by what was taken and says whether anything was. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Minecraft tries the selected slot and the offhand before the others, but this stub
        // merges only into the 36 main slots, in index order.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (moved > 0) { here.grow(moved); stack.shrink(moved); }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        if (stack.getCount() < before) setChanged();
        return stack.getCount() < before;
    }

    public int countItem(Item item) {
        int n = 0;
        for (NonNullList<ItemStack> part : compartments) for (ItemStack s : part) if (s.is(item)) n += s.getCount();
        return n;
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> part : compartments) for (ItemStack s : part) if (!s.isEmpty()) return false;
        return true;
    }

    public void clearContent() {
        for (NonNullList<ItemStack> part : compartments) for (int i = 0; i < part.size(); i++) part.set(i, ItemStack.EMPTY);
    }

    public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }

    public ListTag save(ListTag list) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag tag = (CompoundTag) stack.save(null, new CompoundTag());
            tag.putByte("Slot", (byte) (slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150));
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int raw = tag.getByte("Slot") & 255;
            int slot = raw < 36 ? raw : raw >= 100 && raw < 104 ? 36 + raw - 100 : raw == 150 ? 40 : -1;
            ItemStack stack = ItemStack.parseOptional(null, tag);
            if (slot >= 0 && !stack.isEmpty()) setItem(slot, stack);
        }
    }
}
