// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the spawn fields as given; toString shows only id, type and position.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
        EntityType<?> type, int data, Vec3 movement, double yHeadRot)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "add entity: %d %s at %.2f %.2f %.2f", id, type, x, y, z);
    }
}
