// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundSetEntityDataPacket(int id, java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> packedItems) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "entity data: " + id + " " + packedItems;
    }
}
