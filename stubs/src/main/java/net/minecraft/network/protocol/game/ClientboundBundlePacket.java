// Stand-in for net.minecraft.network.protocol.game.ClientboundBundlePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.Packet;

/**
 * Copies the given packets into a list when built; subPackets returns that list.
 */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }

    @Override
    public String toString() {
        return "bundle: [" + packets.stream().map(String::valueOf).collect(Collectors.joining("; ")) + "]";
    }
}
