// Stand-in for net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted before an entity changes dimension; cancelling keeps it where it is. */
public class EntityTravelToDimensionEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final ResourceKey<Level> dimension;

    public EntityTravelToDimensionEvent(Entity entity, ResourceKey<Level> dimension) {
        super(entity);
        this.dimension = dimension;
    }

    public ResourceKey<Level> getDimension() { return dimension; }
}
