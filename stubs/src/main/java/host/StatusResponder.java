// Host stand-in: answers Minecraft's server-list ping (handshake, status request, ping) on the launcher's port.
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

final class StatusResponder implements AutoCloseable {
    private final ServerSocket socket;

    /** Serves the JSON that {@code status} gives at the moment of each request. */
    StatusResponder(int port, Supplier<String> status) throws IOException {
        // It listens on the loopback address only and serves one client at a time on this thread.
        socket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    client.setSoTimeout(3000);
                    answer(client, status);
                } catch (IOException | RuntimeException ignored) {
                    // One bad client does not stop the responder.
                }
            }
        }, "Status responder");
        thread.setDaemon(true);
        thread.start();
    }

    private static void answer(Socket client, Supplier<String> status) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        readVarInt(in);
        if (readVarInt(in) != 0) return;
        readVarInt(in);
        in.readFully(new byte[readVarInt(in)]);
        in.readUnsignedShort();
        // Only a status handshake (next state 1) is answered. A login handshake or a legacy ping
        // gets no reply, where a real server would go on to log the player in or answer the old
        // ping.
        if (readVarInt(in) != 1) return;
        while (true) {
            int length = readVarInt(in);
            int id = readVarInt(in);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(packet);
            if (id == 0 && length == 1) {
                byte[] json = status.get().getBytes(StandardCharsets.UTF_8);
                writeVarInt(body, 0);
                writeVarInt(body, json.length);
                body.write(json);
            } else if (id == 1) {
                writeVarInt(body, 1);
                body.writeLong(in.readLong());
            } else {
                return;
            }
            writeVarInt(out, packet.size());
            out.write(packet.toByteArray());
            out.flush();
            if (id == 1) return;
        }
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
