// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The saved data of one level, one file per name in its data folder, loaded on first use. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public DimensionDataStorage(java.io.File dataFolder, HolderLookup.Provider registries) {
        this(dataFolder.toPath(), registries);
    }

    public Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    /** The data already loaded, or read from its file; null when there is no file. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known == null && !cache.containsKey(name)) {
            known = read(factory, name);
            cache.put(name, known);
        }
        return (T) known;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Neither the file's DataVersion nor the factory's DataFixTypes is read here, so old
            // files load as they are. The game's storage runs data fixers on the tag when a type
            // is given.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public synchronized void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file. */
    public synchronized void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.save(getDataFile(name).toFile(), registries);
        });
    }
}
