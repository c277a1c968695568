// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import java.util.Locale;

import net.minecraft.world.entity.Entity;

/**
 * Copies the id and position only; Minecraft's packet also carries rotation and onGround.
 */
public class ClientboundTeleportEntityPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "teleport entity: %d to %.2f %.2f %.2f", id, x, y, z);
    }
}
