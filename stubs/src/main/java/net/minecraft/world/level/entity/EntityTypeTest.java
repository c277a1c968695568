// Stand-in for net.minecraft.world.level.entity.EntityTypeTest: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return type.isInstance(value) ? type.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return type; }
        };
    }

    /** The value as T, or null when it is not one. */
    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
