// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/**
 * Copies the given ids into an IntArrayList that getEntityIds returns.
 */
public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public IntList getEntityIds() {
        return entityIds;
    }

    @Override
    public String toString() {
        return "remove entities: " + entityIds;
    }
}
