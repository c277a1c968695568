// Stand-in for net.minecraft.world.level.saveddata.SavedData: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** State kept in {@code data/<name>.dat}, written when dirty. */
public abstract class SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedData.class);
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** The file form: {@code {data: save(...), DataVersion: n}}. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", SharedConstants.DATA_VERSION);
        return root;
    }

    /** Writes the file (gzip NBT) if dirty, then clears the flag. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        try {
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            NbtIo.writeCompressed(save(registries), file.toPath());
        } catch (IOException e) {
            LOGGER.error("Could not save data {}", this, e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
            this(constructor, deserializer, null);
        }
    }
}
