// Stand-in for net.neoforged.fml.ModContainer: plain, written from Arcana Hub's callers alone.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    private final IModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    protected ModContainer(IModInfo info) { this.info = info; }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }

    /** The configs registered so far; the launcher loads each spec from the config folder. */
    public List<ModConfig> getConfigs() { return List.copyOf(configs); }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public abstract IEventBus getEventBus();

    public static ModContainer of(String modId) { return new Simple(modId, null); }

    public static ModContainer of(String modId, IEventBus bus) { return new Simple(modId, bus); }

    /** The container the launcher builds for a mod. */
    public static final class Simple extends ModContainer {
        private final IEventBus bus;

        public Simple(String modId, IEventBus bus) {
            super(new ModList.Info(modId));
            this.bus = bus;
        }

        /** The mod's bus, or null when the launcher keeps it apart. */
        @Override
        public IEventBus getEventBus() { return bus; }
    }
}
