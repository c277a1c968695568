// Stand-in for net.minecraft.world.entity.EntityType: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Display.TextDisplay::new, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);

    private final EntityFactory<T> factory;
    private final float width, height;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new EntityType<>(factory, width, height));
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    /** The translation key, with the id's path in words as its text. */
    public Component getDescription() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        // Minecraft's version gives a plain translatable with no fallback text, but this stub adds
        // one built from the id's path.
        return MutableComponent.create(new TranslatableContents(getDescriptionId(), id == null ? null : Item.words(id.getPath()), null));
    }

    public String toShortString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered" : id.getPath();
    }

    /** A new entity of this type, or null when the type cannot be made from data (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public static Optional<EntityType<?>> by(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? Optional.empty() : Optional.of(BuiltInRegistries.ENTITY_TYPE.get(id));
    }

    /** Makes the entity the tag's "id" names, loads the tag into it and hands it to {@code onLoaded}. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        // Minecraft's version also loads the tag's "Passengers" list and mounts each passenger on
        // the new entity, but this stub makes only the one entity.
        Entity entity = by(tag).map(type -> (Entity) type.create(level)).orElse(null);
        if (entity == null) return null;
        entity.load(tag);
        return onLoaded.apply(entity);
    }

    @Override
    public String toString() { return "EntityType[" + toShortString() + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
