/*
 * Keeps a per-world set of player UUIDs as saved data in the overworld's data storage under one
 * fixed key. get loads the stored instance or creates an empty one. load reads compound entries
 * from the "hidden" list and skips any without a "player" UUID. set changes membership and writes
 * the file at once, but only when the set actually changed. save writes the UUIDs in sorted order.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Per-world set of players who chose to hide their supporter rank. */
public final class SupporterRankPreferences extends SavedData {
    private static final String KEY = "arcana_hub_supporter_rank_preferences";
    private final Set<UUID> hidden = new HashSet<>();

    private SupporterRankPreferences() {}

    public static SupporterRankPreferences get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(SupporterRankPreferences::new, SupporterRankPreferences::load, null), KEY);
    }

    static SupporterRankPreferences load(CompoundTag tag, HolderLookup.Provider registries) {
        SupporterRankPreferences preferences = new SupporterRankPreferences();
        for (Tag entry : tag.getList("hidden", Tag.TAG_COMPOUND)) {
            CompoundTag player = (CompoundTag) entry;
            if (player.hasUUID("player")) {
                preferences.hidden.add(player.getUUID("player"));
            }
        }
        return preferences;
    }

    public boolean hidden(UUID player) { return hidden.contains(player); }

    public void set(MinecraftServer server, UUID player, boolean value) {
        // add and remove return false when nothing changed, so requesting the current value
        // returns early without marking dirty or writing.
        if (value ? !hidden.add(player) : !hidden.remove(player)) {
            return;
        }
        setDirty();
        // Writes data/<KEY>.dat under the world root immediately, in addition to marking the data
        // dirty for the normal save.
        save(server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(KEY + ".dat").toFile(),
                server.registryAccess());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Sorting keeps the saved list order stable between saves of the same set.
        hidden.stream().sorted().forEach(id -> {
            CompoundTag player = new CompoundTag();
            player.putUUID("player", id);
            entries.add(player);
        });
        tag.put("hidden", entries);
        return tag;
    }
}
