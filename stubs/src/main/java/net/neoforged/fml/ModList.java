// Stand-in for net.neoforged.fml.ModList: plain, written from Arcana Hub's callers alone.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods; the launcher adds their ids. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    public synchronized void add(String modId) {
        if (!isLoaded(modId)) mods.add(new Info(modId));
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.stream().anyMatch(info -> info.getModId().equals(modId));
    }

    public synchronized List<IModInfo> getMods() { return List.copyOf(mods); }

    public record Info(String modId) implements IModInfo {
        @Override
        public String getModId() { return modId; }
    }
}
