/*
 * Holds the auction's fixed limits and the checks that decide what may be listed and what may be
 * asked as a price. refusal and priceRefusal return a message for the player, or null when the
 * item is allowed; priceRefusal reuses forbidden and adds its own item-type and count rules.
 * holdsItems and tooHeavy inspect a stack's saved NBT to catch nested items and oversized data.
 * The fee is a flat five percent, rounded down.
 */
package dev.pelderex.arcanahub.auction;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AuctionRules {
    public static final int MAX_LISTINGS = 10;
    /**
     * 72 hours: 72 × 3,600,000 = 259,200,000 ms.
     */
    public static final long DURATION_MS = 72L * 60L * 60L * 1000L;
    public static final double FEE = .05D;
    /**
     * 2,304, which is 36 stacks of 64.
     */
    public static final int MAX_ITEM_PRICE = 64 * 36;
    public static final int MAX_ITEM_BYTES = 16 * 1024;
    public static final int MAX_WAITING = 120;
    public static final int HISTORY = 40;
    public static final int PAGE_MIN = 4;
    public static final int PAGE_MAX = 8;
    public static final int SEARCH_MAX = 32;
    public static final long VIEW_GAP_MS = 350L;
    public static final long RELOAD_GAP_MS = 2_000L;
    public static final long ACTION_GAP_MS = 250L;
    private static final Set<Item> NEVER_PLAIN = Set.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION,
        Items.TIPPED_ARROW, Items.ENCHANTED_BOOK, Items.WRITTEN_BOOK, Items.FILLED_MAP, Items.FIREWORK_STAR,
        Items.SUSPICIOUS_STEW, Items.OMINOUS_BOTTLE, Items.GOAT_HORN, Items.PLAYER_HEAD);

    private AuctionRules() {}

    /**
     * Negative prices clamp to 0. For example, 99 × 0.05 = 4.95, which floors to a fee of 4.
     */
    public static long fee(long price) {
        return (long) Math.floor(Math.max(0L, price) * FEE);
    }

    /**
     * The seller's share after the fee: a price of 99 gives 99 − 4 = 95, and any negative price
     * gives 0.
     */
    public static long received(long price) {
        return Math.max(0L, price) - fee(price);
    }

    public static int maxInsight() {
        return AuctionArcana.insightCap();
    }

    @Nullable
    public static String refusal(ItemStack stack) {
        // Checks run in order: empty stack, then a banned item type, then the god-book test on the
        // actual stack with its components.
        if (stack == null || stack.isEmpty()) return "Choose something to sell.";
        String kind = forbidden(stack.getItem());
        if (kind != null) return kind;
        return AuctionArcana.godBook(stack) ? "God spell books can never be sold." : null;
    }

    @Nullable
    public static String forbidden(@Nullable Item item) {
        if (item == null || item == Items.AIR) return "Choose an item.";
        if (AuctionArcana.eye(item)) return "Eyes can never be sold.";
        if (AuctionArcana.soulPrism(item)) return "Soul Prisms can never be sold.";
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        if (id.equals("arcana:race_picking_token")) return "Race Picking Tokens can never be sold.";
        // Matches by registry id, and also tests a fresh default stack of any tome item, so the
        // type is banned even without the id match.
        if (id.equals("arcana:book_god") || (AuctionArcana.tome(item) && AuctionArcana.godBook(new ItemStack(item)))) {
            return "God spell books can never be sold.";
        }
        return null;
    }

    @Nullable
    public static String priceRefusal(@Nullable Item item, int count) {
        String refusal = forbidden(item);
        // Reuses the listing messages with "sold" replaced, e.g. "Eyes can never be traded.";
        // "Choose an item." contains no "sold" and comes back unchanged.
        if (refusal != null) return refusal.replace("sold", "traded");
        // Item types in NEVER_PLAIN are refused as a price whatever the count.
        if (NEVER_PLAIN.contains(item)) return "Nobody holds that item plain: ask for something else.";
        // The count must be within 1 to 2,304; 0 or 2,305 both give the range message.
        return count < 1 || count > MAX_ITEM_PRICE ? "Ask for 1 to " + MAX_ITEM_PRICE + " items." : null;
    }

    @Nullable
    public static Item priceItem(String id) {
        // A null id is parsed as an empty string. Malformed ids, unregistered ids and air all
        // return null.
        var key = ResourceLocation.tryParse(id == null ? "" : id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return null;
        Item item = BuiltInRegistries.ITEM.get(key);
        return item == Items.AIR ? null : item;
    }

    public static boolean plain(ItemStack stack) {
        // True only for a non-empty stack whose components match its item's defaults.
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty();
    }

    public static boolean holdsItems(ItemStack stack, HolderLookup.Provider registries) {
        Tag saved = stack.save(registries);
        // Only the "components" subtree is searched, so the stack's own top-level id and count
        // never count as holding an item.
        return saved instanceof CompoundTag tag && tag.contains("components") && nested(tag.get("components"), 0);
    }

    public static boolean tooHeavy(ItemStack stack, HolderLookup.Provider registries) {
        // Measures the size of the saved NBT, not the item count, against 16,384 bytes.
        return stack.save(registries).sizeInBytes() > MAX_ITEM_BYTES;
    }

    // Nesting deeper than 64 levels is treated as holding items.
    private static boolean nested(Tag tag, int depth) {
        // A null tag within the depth limit counts as not holding items.
        if (tag == null || depth > 64) return depth > 64;
        if (tag instanceof CompoundTag compound) {
            // A compound is treated as a stored stack when it has a string id, a numeric count
            // under either "count" or "Count", and that id is a registered item.
            if (compound.contains("id", net.minecraft.nbt.Tag.TAG_STRING)
                && (compound.contains("count", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC) || compound.contains("Count", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC))) {
                var id = ResourceLocation.tryParse(compound.getString("id"));
                if (id != null && BuiltInRegistries.ITEM.containsKey(id)) return true;
            }
            // Otherwise every value and list element is searched one level deeper, and the first
            // match returns true.
            for (String key : compound.getAllKeys()) if (nested(compound.get(key), depth + 1)) return true;
        } else if (tag instanceof ListTag list) {
            for (Tag each : list) if (nested(each, depth + 1)) return true;
        }
        return false;
    }
}
