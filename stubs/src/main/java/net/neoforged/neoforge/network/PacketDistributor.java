// Stand-in for net.neoforged.neoforge.network.PacketDistributor: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor {
    /** Where a client's payloads go; the launcher's client mode sets it. Default: dropped. */
    public static volatile Consumer<CustomPacketPayload> toServer = payload -> {};

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) player.connection.send(new ClientboundCustomPayloadPacket(more));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer.accept(payload);
        for (CustomPacketPayload more : payloads) toServer.accept(more);
    }
}
