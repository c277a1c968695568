// Stand-in for net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundPlayerInfoRemovePacket(java.util.List<java.util.UUID> profileIds) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "tab remove: " + profileIds;
    }
}
