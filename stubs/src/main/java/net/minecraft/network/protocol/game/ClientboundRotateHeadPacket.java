// Stand-in for net.minecraft.network.protocol.game.ClientboundRotateHeadPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/**
 * Keeps the entity's id, read when built, and the given head-yaw byte.
 */
public class ClientboundRotateHeadPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte yHeadRot;

    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this.entityId = entity.getId();
        this.yHeadRot = yHeadRot;
    }

    public int getEntityId() {
        return entityId;
    }

    public byte getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public String toString() {
        return "head rotation: " + entityId + " " + yHeadRot;
    }
}
