// Stand-in for net.minecraft.server.network.ServerCommonPacketListenerImpl: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private int latency;
    private boolean disconnected;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }
    public int latency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }

    /** Whether the client declared the payload channel (the launcher fills Connection.channels). */
    public boolean hasChannel(ResourceLocation id) { return connection.channels.contains(id); }
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }

    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handleServerbound(this, packet.payload());
    }

    public void send(Packet<?> packet) {
        this.send(packet, null);
    }

    public void send(Packet<?> packet, PacketSendListener listener) {
        this.connection.send(packet, listener, true);
    }

    /** Tells the client why (one printed line), closes the connection, then runs the disconnect. */
    public void disconnect(Component reason) {
        if (disconnected) return;
        disconnected = true;
        send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
        // Runs the disconnect at once on the calling thread, unlike vanilla, which marks the
        // connection read-only and leaves the handling to the server thread.
        onDisconnect(new DisconnectionDetails(reason));
    }

    /** The connection is gone: nothing more reaches this client. */
    public void onDisconnect(DisconnectionDetails details) {
        disconnected = true;
        connection.disconnect(details);
    }
}
