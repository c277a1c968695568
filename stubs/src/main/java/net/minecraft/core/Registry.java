// Stand-in for net.minecraft.core.Registry: plain, written from Arcana Hub's callers alone.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** Adds a value under an id; the id must be new. */
    void add(ResourceLocation id, T value);

    /** The id of a registered value, or null. */
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The value with this id, or null. */
    T get(ResourceLocation id);

    default T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    int size();

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        T value = get(id);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(ResourceKey.create(key(), id), value));
    }

    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return new Holder.Reference<>(ResourceKey.create(registry.key(), id), value);
    }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
}
