// Stand-in for net.neoforged.neoforge.common.ModConfigSpec: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Settings with defaults, backed by a night-config TOML config that load(Path) reads and writes. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    public boolean isLoaded() { return config != null; }

    /** Reads the TOML if present, puts defaults in for missing or invalid settings, and writes the file if it changed. */
    public synchronized void load(Path file) {
        this.file = file;
        CommentedConfig read = TomlFormat.newConfig();
        boolean changed = !Files.exists(file);
        if (!changed) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> value : values) {
            Object raw = read.get(value.path);
            Object fixed = value.correct(raw);
            if (fixed != raw) {
                read.set(value.path, fixed);
                changed = true;
            }
            if (value.comment != null) read.setComment(value.path, value.comment);
        }
        sectionComments.forEach(read::setComment);
        config = read;
        if (changed) save();
    }

    public synchronized void save() {
        if (config == null || file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> pendingBind = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            current.add(section);
            if (comment != null) sectionComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without push()");
            current.removeLast();
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue value = new IntValue(path(name), defaultValue, min, max);
            String range = "Range: " + min + " ~ " + max;
            comment = comment == null ? range : comment + "\n" + range;
            return add(value);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, sectionComments);
            for (ConfigValue<?> value : pendingBind) value.spec = spec;
            pendingBind.clear();
            return spec;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.addAll(List.of(name.split("\\.")));
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            pendingBind.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        @SuppressWarnings("unchecked")
        public T get() {
            CommentedConfig config = spec == null ? null : spec.config;
            if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return (T) config.get(path);
        }

        /**
         * Before storing, this runs the value through correct(). So a value of the wrong type, or
         * an IntValue number outside its range, is stored as the default instead. NeoForge's set
         * stores the value as given.
         */
        public void set(T value) {
            CommentedConfig config = spec == null ? null : spec.config;
            if (config == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            config.set(path, correct(value));
        }

        /** The value itself when it fits this setting, else the default. */
        Object correct(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? raw : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object correct(Object raw) {
            if (raw instanceof Number n && n.longValue() >= min && n.longValue() <= max && n.doubleValue() == n.longValue()) {
                return raw instanceof Integer ? raw : Integer.valueOf(n.intValue());
            }
            return defaultValue;
        }
    }
}
