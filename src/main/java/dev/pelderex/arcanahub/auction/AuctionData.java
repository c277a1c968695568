/*
 * Holds the auction house's persistent state as one SavedData entry in the overworld's data
 * storage, fetched or created through get. The package-private fields hold the live state, and
 * nextId hands out ids shared by listings and deliveries. save turns each map into NBT and load
 * rebuilds them. Along the way load skips entries whose keys are not UUIDs and raises nextId above
 * each listing and delivery id it reads, so later ids do not repeat. saveNow writes the file at
 * once, but only when the data is marked dirty.
 */
package dev.pelderex.arcanahub.auction;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Everything the house remembers, in one world-bound file: the id counter, the listings, each
 * player's waiting deliveries, their credits, their sales history, unseen notice counts and the
 * blacklist.
 *
 * <p>A listing or delivery keeps its {@code raw} NBT only when its item could not be read back at
 * load time. {@link #save} writes the raw form back out unchanged, so such an entry is not lost.
 */
final class AuctionData extends SavedData {
    /**
     * Name of the saved-data entry. get registers under it and saveNow builds the file name from
     * it, so the two must stay equal.
     */
    static final String KEY = "arcana_hub_auction";

    /** One shelf entry. Either {@code item} is fully read, or {@code raw} holds the NBT that could
     * not be read and {@code item} is empty. */
    static final class Listing {
        /**
         * Listings and deliveries both take ids from nextId, and load keeps nextId above both, so
         * one id names one entry.
         */
        final long id;
        final UUID seller;
        /**
         * Unlike seller, this is not final, so the shown name can be replaced while the UUID stays
         * the identity.
         */
        String sellerName;
        final ItemStack item;
        @Nullable final CompoundTag raw;
        final int insight;
        final String priceItem;
        final int priceCount;
        final long created;
        final long expires;

        Listing(long id, UUID seller, String sellerName, ItemStack item, @Nullable CompoundTag raw,
                int insight, String priceItem, int priceCount, long created, long expires) {
            this.id = id;
            this.seller = seller;
            this.sellerName = sellerName;
            this.item = item;
            this.raw = raw;
            this.insight = insight;
            this.priceItem = priceItem;
            this.priceCount = priceCount;
            this.created = created;
            this.expires = expires;
        }

        /**
         * Both parts are needed for an item price. A non-empty priceItem with priceCount 0 still
         * answers false.
         */
        boolean forItems() {
            return priceCount > 0 && !priceItem.isEmpty();
        }

        /** True once a real stack is attached. A listing that is still raw NBT cannot yet be handed
         * to anyone. */
        boolean loaded() {
            // load sets raw only when parsing gave an empty stack, so a loaded listing has a real
            // item and no raw tag.
            return raw == null && !item.isEmpty();
        }
    }

    /** A delivery waiting for a player. As with {@link Listing}, {@code raw} holds the NBT that could
     * not be read. */
    static final class Waiting {
        final long id;
        final ItemStack prototype;
        @Nullable final CompoundTag raw;
        /**
         * Mutable, unlike the prototype. load lifts a missing or zero count to 1.
         */
        int count;
        final String note;
        final long time;

        Waiting(long id, ItemStack prototype, @Nullable CompoundTag raw, int count, String note, long time) {
            this.id = id;
            this.prototype = prototype;
            this.raw = raw;
            this.count = count;
            this.note = note;
            this.time = time;
        }

        boolean loaded() {
            return raw == null && !prototype.isEmpty();
        }
    }

    /** One completed trade, kept in its seller's history. */
    record Sale(long time, ItemStack item, String buyer, int insight, String priceItem, int priceCount,
                long received, boolean away) {
    }

    /**
     * Starts at 1, and load never leaves it below 1 or below any stored listing or delivery id
     * plus one.
     */
    long nextId = 1L;
    /**
     * Insertion order is kept, so save writes listings in the order they were added, and load puts
     * them back in that same order.
     */
    final LinkedHashMap<Long, Listing> listings = new LinkedHashMap<>();
    /**
     * Lists made by waiting(UUID) may stay in the map while empty; save leaves empty lists out.
     */
    final Map<UUID, List<Waiting>> waiting = new HashMap<>();
    final Map<UUID, Long> credits = new HashMap<>();
    final Map<UUID, ArrayDeque<Sale>> sales = new HashMap<>();
    final Map<UUID, Integer> unseen = new HashMap<>();
    /**
     * Sorted and free of duplicates, so save writes blacklisted ids in sorted order.
     */
    final TreeSet<String> blacklist = new TreeSet<>();

    /**
     * Looked up in the overworld's storage under KEY, so the server has one instance. New worlds
     * get an empty one, and the factory is given no data-fix type.
     */
    static AuctionData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(AuctionData::new, AuctionData::load, null), KEY);
    }

    /**
     * Post-increment returns the current value, then advances it. On blank data the first call
     * returns 1 and leaves nextId at 2.
     */
    long nextId() {
        return nextId++;
    }

    /**
     * Creates and stores an empty list on first access. The returned list is the stored one, so
     * adding to it changes the saved state.
     */
    List<Waiting> waiting(UUID player) {
        return waiting.computeIfAbsent(player, id -> new ArrayList<>());
    }

    /**
     * Linear scan over every listing, counting those whose seller matches.
     */
    int listed(UUID seller) {
        int n = 0;
        for (Listing listing : listings.values()) {
            if (listing.seller.equals(seller)) {
                n++;
            }
        }
        return n;
    }

    /** Keeps the newest forty sales per seller. */
    void sold(UUID seller, Sale sale) {
        // Newest first: addFirst puts the latest sale at the head, and removeLast trims the oldest
        // once the list passes AuctionRules.HISTORY.
        ArrayDeque<Sale> list = sales.computeIfAbsent(seller, id -> new ArrayDeque<>());
        list.addFirst(sale);
        while (list.size() > AuctionRules.HISTORY) {
            list.removeLast();
        }
    }

    void saveNow(MinecraftServer server) {
        // Nothing is written while the data is not marked dirty.
        if (!isDirty()) {
            return;
        }
        // The path is built by hand to match where data storage keeps this entry: world root, then
        // data, then KEY plus .dat.
        File file = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(KEY + ".dat").toFile();
        save(file, server.registryAccess());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1);
        tag.putLong("nextId", nextId);
        ListTag list = new ListTag();
        for (Listing l : listings.values()) {
            CompoundTag t = new CompoundTag();
            t.putLong("id", l.id);
            t.putUUID("seller", l.seller);
            t.putString("sellerName", l.sellerName);
            // A listing that could not be read is written back exactly as it was loaded.
            t.put("item", l.raw != null ? l.raw.copy() : l.item.save(registries));
            t.putInt("insight", l.insight);
            t.putString("priceItem", l.priceItem);
            t.putInt("priceCount", l.priceCount);
            t.putLong("created", l.created);
            t.putLong("expires", l.expires);
            list.add(t);
        }
        tag.put("listings", list);

        // Deliveries are grouped under each player's UUID string. A player whose list is empty
        // gets no key.
        CompoundTag boxes = new CompoundTag();
        waiting.forEach((player, entries) -> {
            if (entries.isEmpty()) {
                return;
            }
            ListTag each = new ListTag();
            for (Waiting w : entries) {
                CompoundTag t = new CompoundTag();
                t.putLong("id", w.id);
                // Same rule as for listings: an unreadable delivery is written back from its raw
                // tag.
                t.put("item", w.raw != null ? w.raw.copy() : w.prototype.save(registries));
                t.putInt("count", w.count);
                t.putString("note", w.note);
                t.putLong("time", w.time);
                each.add(t);
            }
            boxes.put(player.toString(), each);
        });
        tag.put("waiting", boxes);

        CompoundTag held = new CompoundTag();
        credits.forEach((player, amount) -> {
            // Only positive balances are written, so a player at zero disappears from the file.
            if (amount > 0L) {
                held.putLong(player.toString(), amount);
            }
        });
        tag.put("credits", held);

        CompoundTag history = new CompoundTag();
        sales.forEach((player, entries) -> {
            ListTag each = new ListTag();
            for (Sale s : entries) {
                CompoundTag t = new CompoundTag();
                t.putLong("time", s.time());
                // saveOptional accepts an empty stack, and load reads it back with parseOptional.
                t.put("item", s.item().saveOptional(registries));
                t.putString("buyer", s.buyer());
                t.putInt("insight", s.insight());
                t.putString("priceItem", s.priceItem());
                t.putInt("priceCount", s.priceCount());
                t.putLong("received", s.received());
                t.putBoolean("away", s.away());
                each.add(t);
            }
            // Unlike deliveries, a seller's history is written even when the list is empty.
            history.put(player.toString(), each);
        });
        tag.put("sales", history);

        CompoundTag notes = new CompoundTag();
        unseen.forEach((player, n) -> {
            if (n > 0) {
                notes.putInt(player.toString(), n);
            }
        });
        tag.put("unseen", notes);

        ListTag blocked = new ListTag();
        for (String id : blacklist) {
            blocked.add(StringTag.valueOf(id));
        }
        tag.put("blacklist", blocked);
        return tag;
    }

    static AuctionData load(CompoundTag tag, HolderLookup.Provider registries) {
        AuctionData data = new AuctionData();
        // getLong answers 0 for a missing key, so a file without nextId starts again at 1.
        data.nextId = Math.max(1L, tag.getLong("nextId"));

        for (Tag e : tag.getList("listings", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) e;
            // A listing with no seller UUID is dropped on load, and with it the item it held.
            if (!t.hasUUID("seller")) {
                continue;
            }
            // If the stack does not read, its NBT is kept as it is so the item is never lost.
            CompoundTag raw = t.getCompound("item");
            // An unreadable item, such as one whose type is no longer registered, gives an empty
            // Optional. The stack becomes EMPTY and the tag is kept as raw.
            ItemStack item = ItemStack.parse(registries, raw).orElse(ItemStack.EMPTY);
            Listing l = new Listing(t.getLong("id"), t.getUUID("seller"), t.getString("sellerName"),
                    item, item.isEmpty() ? raw.copy() : null, t.getInt("insight"), t.getString("priceItem"),
                    t.getInt("priceCount"), t.getLong("created"), t.getLong("expires"));
            data.listings.put(l.id, l);
            // Example: stored nextId 5 with a listing of id 9 gives nextId 10.
            data.nextId = Math.max(data.nextId, l.id + 1L);
        }

        CompoundTag boxes = tag.getCompound("waiting");
        for (String key : boxes.getAllKeys()) {
            UUID player;
            try {
                // A key that is not a valid UUID skips that player's whole delivery list.
                player = UUID.fromString(key);
            } catch (IllegalArgumentException bad) {
                continue;
            }
            for (Tag e : boxes.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) e;
                CompoundTag raw = t.getCompound("item");
                ItemStack item = ItemStack.parse(registries, raw).orElse(ItemStack.EMPTY);
                Waiting w = new Waiting(t.getLong("id"), item, item.isEmpty() ? raw.copy() : null,
                        Math.max(1, t.getInt("count")), t.getString("note"), t.getLong("time"));
                data.waiting(player).add(w);
                data.nextId = Math.max(data.nextId, w.id + 1L);
            }
        }

        CompoundTag held = tag.getCompound("credits");
        for (String key : held.getAllKeys()) {
            try {
                // Negative stored balances are lifted to 0; keys that are not UUIDs are skipped.
                data.credits.put(UUID.fromString(key), Math.max(0L, held.getLong(key)));
            } catch (IllegalArgumentException ignored) {
            }
        }

        CompoundTag history = tag.getCompound("sales");
        for (String key : history.getAllKeys()) {
            UUID player;
            try {
                player = UUID.fromString(key);
            } catch (IllegalArgumentException bad) {
                continue;
            }
            ArrayDeque<Sale> list = new ArrayDeque<>();
            for (Tag e : history.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) e;
                // History has no raw fallback: an unreadable item becomes an empty stack. addLast
                // keeps the saved newest-first order.
                list.addLast(new Sale(t.getLong("time"), ItemStack.parseOptional(registries, t.getCompound("item")),
                        t.getString("buyer"), t.getInt("insight"), t.getString("priceItem"),
                        t.getInt("priceCount"), t.getLong("received"), t.getBoolean("away")));
            }
            data.sales.put(player, list);
        }

        CompoundTag notes = tag.getCompound("unseen");
        for (String key : notes.getAllKeys()) {
            try {
                // Counts are loaded as stored, with no lower bound; save writes only positive
                // counts.
                data.unseen.put(UUID.fromString(key), notes.getInt(key));
            } catch (IllegalArgumentException ignored) {
            }
        }

        for (Tag e : tag.getList("blacklist", Tag.TAG_STRING)) {
            // Blank ids are ignored, so whitespace-only entries never reach the blacklist.
            if (!e.getAsString().isBlank()) {
                data.blacklist.add(e.getAsString());
            }
        }
        return data;
    }

    static AuctionData blank() {
        return new AuctionData();
    }

    /** A deep copy made by saving this state and loading it back, so nothing is shared by reference. */
    AuctionData reloaded(HolderLookup.Provider registries) {
        // Raw entries stay raw in the copy, because save writes their tag and load keeps it when
        // parsing fails again.
        return load(save(new CompoundTag(), registries), registries);
    }

    /** A flat summary of the stored state. */
    Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("listings", listings.size());
        // The total number of waiting deliveries across all players, not the number of players.
        // Credits below are the sum of all balances.
        out.put("waiting", waiting.values().stream().mapToInt(List::size).sum());
        out.put("credits", credits.values().stream().mapToLong(Long::longValue).sum());
        out.put("nextId", nextId);
        out.put("blacklist", List.copyOf(blacklist));
        return out;
    }
}
