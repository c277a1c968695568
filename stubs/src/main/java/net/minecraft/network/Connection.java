// Stand-in for net.minecraft.network.Connection: plain, written from Arcana Hub's callers alone.
package net.minecraft.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** One player's (or the console's) end of the wire: every packet sent is printed as one line. */
public class Connection {
    private final String receiverName;
    private SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    private boolean connected = true;
    private DisconnectionDetails disconnectionDetails;
    /** The payload channels the client on this connection declared; the launcher fills it. */
    public final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    /** Set by the launcher in client mode to pass packets on to the local client. */
    public Consumer<Packet<?>> sink;

    public Connection(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener listener) {
        send(packet, listener, true);
    }

    /** Prints "-> receiver: packet" on one line (newlines shown as \n); a closed connection sends nothing and reports failure. */
    public void send(Packet<?> packet, @Nullable PacketSendListener listener, boolean flush) {
        if (!connected) {
            if (listener != null) listener.onFailure();
            return;
        }
        System.out.println("-> " + receiverName + ": " + String.valueOf(packet).replace("\n", "\\n"));
        if (sink != null) sink.accept(packet);
        if (listener != null) listener.onSuccess();
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public void setRemoteAddress(SocketAddress address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return false;
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        if (!connected) return;
        connected = false;
        disconnectionDetails = details;
    }

    @Nullable
    public DisconnectionDetails getDisconnectionDetails() {
        return disconnectionDetails;
    }

    @Override
    public String toString() {
        return "Connection[" + receiverName + "]";
    }
}
