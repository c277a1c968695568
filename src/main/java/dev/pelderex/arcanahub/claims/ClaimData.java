/*
 * Holds the server's claim state as SavedData: an owner per chunk keyed by dimension and packed
 * chunk long, each owner's trusted set, last-known names and per-player limit overrides. The
 * mutation methods keep a derived per-owner chunk count in step and call setDirty so the game
 * persists changes. save writes claims and per-player records to NBT, and load rebuilds every map
 * from them, including the unsaved counts. The fields are package-private, so package code such as
 * ClaimCommands edits names, limits and trusted directly and must call setDirty itself.
 */
package dev.pelderex.arcanahub.claims;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent claim state: chunk owners, trusted players, known names and limit overrides.
 */
public final class ClaimData extends SavedData {

    static final String NAME = "arcana_hub_claims";

    /** dimension -> packed chunk -> owner */
    final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<UUID>> chunks = new HashMap<>();
    /** owner -> players they allow to build on their land */
    final Map<UUID, Set<UUID>> trusted = new HashMap<>();
    /** Last-known username per UUID, so listings and commands work for offline players. */
    final Map<UUID, String> names = new HashMap<>();
    /** Admin per-player overrides of the claim limit. */
    final Map<UUID, Integer> limits = new HashMap<>();
    /** owner -> chunk count. Derived; rebuilt on load, kept off the save file. */
    private final Map<UUID, Integer> counts = new HashMap<>();

    static SavedData.Factory<ClaimData> factory() {
        // New worlds get ClaimData::new and existing data goes through load; the null data-fix
        // type means no DataFixer upgrade runs on it.
        return new SavedData.Factory<>(ClaimData::new, ClaimData::load, null);
    }

    // ---- queries -----------------------------------------------------------

    @Nullable
    UUID owner(ResourceKey<Level> dimension, ChunkPos chunk) {
        Long2ObjectOpenHashMap<UUID> dim = chunks.get(dimension);
        // chunk.toLong packs x and z into one long, the same key that save writes and load reads
        // back as "chunk".
        return dim == null ? null : dim.get(chunk.toLong());
    }

    int count(UUID player) {
        // Players who have never claimed read as 0.
        return counts.getOrDefault(player, 0);
    }

    // ---- mutations ---------------------------------------------------------

    void claim(ResourceKey<Level> dimension, ChunkPos chunk, UUID owner, String name) {
        // put returns the displaced owner, so taking another player's chunk moves one from their
        // count to the new owner. Re-claiming your own chunk applies -1 then +1, leaving the count
        // unchanged.
        UUID previous = chunks.computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>())
                .put(chunk.toLong(), owner);
        if (previous != null) counts.merge(previous, -1, Integer::sum);
        counts.merge(owner, 1, Integer::sum);
        names.put(owner, name);
        setDirty();
    }

    @Nullable
    UUID unclaim(ResourceKey<Level> dimension, ChunkPos chunk) {
        Long2ObjectOpenHashMap<UUID> dim = chunks.get(dimension);
        // Only an actual removal touches counts and the dirty flag; an unclaimed chunk returns
        // null. A count can fall to 0, but its entry stays.
        UUID previous = dim == null ? null : dim.remove(chunk.toLong());
        if (previous != null) {
            counts.merge(previous, -1, Integer::sum);
            setDirty();
        }
        return previous;
    }

    List<Map.Entry<ResourceKey<Level>, ChunkPos>> owned(UUID player) {
        // Scans every claimed chunk in every dimension, and the order follows hash iteration
        // rather than claim order.
        List<Map.Entry<ResourceKey<Level>, ChunkPos>> out = new ArrayList<>();
        for (var dim : chunks.entrySet())
            for (var e : dim.getValue().long2ObjectEntrySet())
                if (e.getValue().equals(player))
                    out.add(Map.entry(dim.getKey(), new ChunkPos(e.getLongKey())));
        return out;
    }

    boolean trusts(UUID owner, UUID player) {
        return trusted.containsKey(owner) && trusted.get(owner).contains(player);
    }

    boolean trust(UUID owner, UUID player, boolean add) {
        // Creating the set and then dropping it when empty keeps trusted free of empty sets, even
        // after removing from an owner with no entry. changed is false when adding a present
        // player or removing an absent one.
        Set<UUID> set = trusted.computeIfAbsent(owner, id -> new LinkedHashSet<>());
        boolean changed = add ? set.add(player) : set.remove(player);
        if (set.isEmpty()) trusted.remove(owner);
        if (changed) setDirty();
        return changed;
    }

    // ---- NBT ---------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each claim becomes its own compound holding the dimension id string, the packed chunk
        // and the owner.
        ListTag claimList = new ListTag();
        for (var dim : chunks.entrySet())
            for (var e : dim.getValue().long2ObjectEntrySet()) {
                CompoundTag c = new CompoundTag();
                c.putString("dim", dim.getKey().location().toString());
                c.putLong("chunk", e.getLongKey());
                c.putUUID("owner", e.getValue());
                claimList.add(c);
            }
        tag.put("claims", claimList);

        ListTag ownerList = new ListTag();
        // One record is written for anyone with a name, a trust set or a limit, and the set
        // removes duplicates. A missing name is written as an empty string, which load treats as
        // no name.
        Set<UUID> everyone = new LinkedHashSet<>();
        everyone.addAll(names.keySet());
        everyone.addAll(trusted.keySet());
        everyone.addAll(limits.keySet());
        for (UUID id : everyone) {
            CompoundTag o = new CompoundTag();
            o.putUUID("id", id);
            o.putString("name", names.getOrDefault(id, ""));
            // The limit key exists only for overrides, so load's contains check can tell "no
            // override" apart from 0.
            if (limits.containsKey(id)) o.putInt("limit", limits.get(id));
            ListTag t = new ListTag();
            for (UUID friend : trusted.getOrDefault(id, Set.of()))
                t.add(StringTag.valueOf(friend.toString()));
            o.put("trusted", t);
            ownerList.add(o);
        }
        tag.put("owners", ownerList);
        return tag;
    }

    private static ClaimData load(CompoundTag tag, HolderLookup.Provider registries) {
        ClaimData d = new ClaimData();
        // getList returns an empty list when the key is absent or holds another type. counts is
        // rebuilt here because save never writes it.
        var claimList = tag.getList("claims", Tag.TAG_COMPOUND);
        for (Tag element : claimList) {
            CompoundTag c = (CompoundTag) element;
            ResourceLocation dimId = ResourceLocation.tryParse(c.getString("dim"));
            // Entries with an unparsable dimension or no owner are skipped rather than failing the
            // load.
            if (dimId == null || !c.hasUUID("owner")) continue;
            UUID owner = c.getUUID("owner");
            d.chunks.computeIfAbsent(ResourceKey.create(Registries.DIMENSION, dimId),
                    k -> new Long2ObjectOpenHashMap<>()).put(c.getLong("chunk"), owner);
            d.counts.merge(owner, 1, Integer::sum);
        }
        var ownerList = tag.getList("owners", Tag.TAG_COMPOUND);
        for (Tag element : ownerList) {
            CompoundTag o = (CompoundTag) element;
            if (!o.hasUUID("id")) continue;
            UUID id = o.getUUID("id");
            if (!o.getString("name").isEmpty()) d.names.put(id, o.getString("name"));
            if (o.contains("limit")) d.limits.put(id, o.getInt("limit"));
            Set<UUID> t = new LinkedHashSet<>();
            for (Tag s : o.getList("trusted", Tag.TAG_STRING)) {
                // Each bad UUID string is dropped on its own, and the rest of the set still loads.
                try { t.add(UUID.fromString(s.getAsString())); }
                catch (IllegalArgumentException ignored) { /* corrupt entry */ }
            }
            // Storing only non-empty sets matches the invariant that trust maintains.
            if (!t.isEmpty()) d.trusted.put(id, t);
        }
        return d;
    }
}
