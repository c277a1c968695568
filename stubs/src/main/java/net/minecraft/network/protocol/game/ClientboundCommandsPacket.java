// Stand-in for net.minecraft.network.protocol.game.ClientboundCommandsPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

/** The root command names a player may use (the command tree, flattened to its roots). */
public record ClientboundCommandsPacket(java.util.List<String> roots) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    @Override
    public String toString() {
        return "commands: " + roots.size() + " usable";
    }
}
