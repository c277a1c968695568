// Stand-in for net.minecraft.network.protocol.game.ClientboundSystemChatPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

public record ClientboundSystemChatPacket(net.minecraft.network.chat.Component content, boolean overlay) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return (overlay ? "actionbar: " : "system: ") + content.getString();
    }
}
