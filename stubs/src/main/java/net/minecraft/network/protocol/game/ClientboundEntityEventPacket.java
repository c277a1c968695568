// Stand-in for net.minecraft.network.protocol.game.ClientboundEntityEventPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Keeps the entity's id, read when built, and the given event byte.
 */
public class ClientboundEntityEventPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public int getEntityId() {
        return entityId;
    }

    public byte getEventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return "entity event: " + entityId + " " + eventId;
    }
}
