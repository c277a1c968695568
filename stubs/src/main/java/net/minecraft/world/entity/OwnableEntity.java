// Stand-in for net.minecraft.world.entity.OwnableEntity: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    /** The owner among the entities of this entity's level, or null. */
    Entity getOwner();
}
