// Stand-in for net.minecraft.world.item.ItemStack: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    /** Count, then (when not empty) the item id and the components as NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            // Unlike Minecraft's codec, which sends the item as a numeric registry id and the
            // components through their own stream codecs, this stub sends the id as text and the
            // components as NBT.
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            ResourceLocation id = ResourceLocation.parse(buffer.readUtf(256));
            CompoundTag components = buffer.readNbt();
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
            if (components != null && !stack.readComponents(components)) throw new IllegalArgumentException("Unknown item component in " + components);
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) { buffer.writeVarInt(0); return; }
            buffer.writeVarInt(stack.getCount());
            buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            buffer.writeNbt(stack.writeComponents());
        }
    };

    private final Item item;
    private int count;
    /**
     * Holds only the components set on this stack; unlike Minecraft, no item defaults stand behind
     * it, so get returns null for a component the item would supply by default.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack() {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    /**
     * Minecraft reads the stack's max-stack-size component here; this stub asks the item directly.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to {@code n} items out of this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    // data components
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(components); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    // saving: {id, count, components?}
    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) tag.put("components", writeComponents());
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        if (stack.isEmpty()) return Optional.empty();
        if (compound.contains("components", Tag.TAG_COMPOUND) && !stack.readComponents(compound.getCompound("components"))) {
            return Optional.empty();
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private CompoundTag writeComponents() {
        CompoundTag out = new CompoundTag();
        // Minecraft writes each component with its type's codec; this stub handles a few value
        // types and writes any other as its toString text.
        components.forEach((type, value) -> {
            String key = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            if (value instanceof CustomData data) out.put(key, data.copyTag());
            else if (value instanceof Component text) out.putString(key, Component.Serializer.toJson(text, null));
            else if (value instanceof ItemLore lore) {
                ListTag lines = new ListTag();
                for (Component line : lore.lines()) lines.add(StringTag.valueOf(Component.Serializer.toJson(line, null)));
                out.put(key, lines);
            } else if (value instanceof Boolean flag) out.putBoolean(key, flag);
            else if (value instanceof Integer number) out.putInt(key, number);
            else out.putString(key, String.valueOf(value));
        });
        return out;
    }

    /** Reads the components this stand-in knows; false when the tag names any other. */
    private boolean readComponents(CompoundTag in) {
        for (String key : in.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            // Only custom data, custom name, lore and glint override are read; any other key makes
            // the read fail, whereas Minecraft decodes every registered component type.
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == DataComponents.CUSTOM_DATA) components.put(type, CustomData.of(in.getCompound(key)));
            else if (type == DataComponents.CUSTOM_NAME) components.put(type, Component.Serializer.fromJson(in.getString(key), null));
            else if (type == DataComponents.LORE) {
                ListTag lines = in.getList(key, Tag.TAG_STRING);
                List<Component> out = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) out.add(Component.Serializer.fromJson(lines.getString(i), null));
                components.put(type, new ItemLore(out));
            } else if (type == DataComponents.ENCHANTMENT_GLINT_OVERRIDE) components.put(type, in.getBoolean(key));
            else return false;
        }
        return true;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

}
