/*
 * Keeps a live up-or-down flag and player counts for each world in the hub's menu by polling from
 * a background thread. start creates one daemon thread that sweeps every configured world 1 second
 * after starting and then 4 seconds after each sweep ends. A sweep runs the Minecraft server-list
 * handshake against each world's status address and writes the result into a concurrent map keyed
 * by world id, which the server thread reads through of(). start and stop are synchronized and may
 * be called twice; stop also empties the map, so the menu shows every world offline until the next
 * sweep after a restart.
 */
package dev.pelderex.arcanahub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.SharedConstants;

import org.slf4j.Logger;

/**
 * Polls every configured world server in the background and keeps whether
 * it is up and how many players are on it, for the hub's menu.
 */
public final class HubStatus {

    /**
     * checked is the wall-clock milliseconds when the ping finished; online is false both for
     * unreachable servers and for unusable replies.
     */
    public record Status(boolean online, int players, int max, long checked) {

        /** Until the first check has ever answered. */
        static final Status UNKNOWN = new Status(false, 0, 0, 0);
    }

    private static final Logger LOG = ArcanaHub.LOG;

    /** Seconds between two sweeps of every configured server. */
    static final int PERIOD_SECONDS = 4;
    /** Patience of one status handshake. */
    static final int TIMEOUT_MS = 1_500;

    /**
     * Written by the status thread and read by the server thread, hence a concurrent map.
     */
    private static final Map<String, Status> LAST = new ConcurrentHashMap<>();

    private static ScheduledExecutorService pinger;

    private HubStatus() {
    }

    /** The last known status of a world; unknown until the first answer. */
    public static Status of(String id) {
        return LAST.getOrDefault(id, Status.UNKNOWN);
    }

    static synchronized void start() {
        if (pinger != null) {
            return;
        }
        pinger = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Arcana Hub status");
            // A daemon thread cannot keep the JVM alive if stop is never called.
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay a slow sweep pushes the next one back instead of piling up; each
        // world can take up to 1.5 s to connect plus 1.5 s per blocked read.
        pinger.scheduleWithFixedDelay(HubStatus::sweep, 1, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    static synchronized void stop() {
        if (pinger != null) {
            pinger.shutdownNow();
        }
        pinger = null;
        LAST.clear();
    }

    private static void sweep() {
        try {
            // Non-hub servers skip the pinging but keep the thread running.
            if (!HubConfig.hub()) {
                return;
            }
            for (HubConfig.World world : HubConfig.worlds()) {
                LAST.put(world.id(), ping(world.statusHost(), world.statusPort()));
            }
            // Removed worlds must not stay on the books.
            LAST.keySet().removeIf(id -> HubConfig.find(id) == null);
        } catch (RuntimeException failure) {
            LOG.warn("[Arcana Hub] Status check failed", failure);
        }
    }

    // Query protocol

    /**
     * One handshake + status exchange with a world server, the flow the
     * vanilla server-list ping uses: any trouble returns
     * {@code online=false} instead of an exception.
     */
    static Status ping(String host, int port) {
        // Sends a handshake and a status request, then reads a length-prefixed reply whose packet
        // id must be 0 and whose body is a length-prefixed JSON string.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(handshake);
            writeVarInt(body, 0x00);
            writeVarInt(body, SharedConstants.getProtocolVersion());
            writeString(body, host);
            body.writeShort(port);
            // Next state 1 asks for status rather than login.
            writeVarInt(body, 1);
            writeVarInt(out, handshake.size());
            out.write(handshake.toByteArray());
            // The status request is a packet of length 1 holding only packet id 0.
            writeVarInt(out, 1);
            writeVarInt(out, 0x00);
            out.flush();

            int length = readVarInt(in);
            // 0x200_000 is 2,097,152 bytes, the cap for both the packet length and the JSON size.
            if (length <= 0 || length > 0x200_000) {
                throw new IOException("Bad status length " + length);
            }
            if (readVarInt(in) != 0x00) {
                throw new IOException("Not a status reply");
            }
            int size = readVarInt(in);
            if (size < 0 || size > 0x200_000) {
                throw new IOException("Bad status size " + size);
            }
            byte[] text = new byte[size];
            in.readFully(text);

            JsonObject json = JsonParser.parseString(new String(text, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Missing players, online or max fields read as 0, and negative counts are raised to
            // 0.
            JsonObject players = json.has("players") ? json.getAsJsonObject("players") : new JsonObject();
            int online = players.has("online") ? players.get("online").getAsInt() : 0;
            int max = players.has("max") ? players.get("max").getAsInt() : 0;
            return new Status(true, Math.max(0, online), Math.max(0, max), System.currentTimeMillis());
        } catch (IOException | RuntimeException offline) {
            // A malformed reply counts as unreachable too.
            return new Status(false, 0, 0, System.currentTimeMillis());
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Emits 7 bits per byte, lowest first, with the high bit set on every byte but the last:
        // 300 becomes 0xAC then 0x02. The unsigned shift makes a negative value end after five
        // bytes.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Accumulates 7-bit groups lowest first until a byte without the high bit; an overly long run
     * throws IOException, which ping reports as offline.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        while (true) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
            if (shift > 35) {
                throw new IOException("VarInt too long");
            }
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // The prefix counts UTF-8 bytes, not characters.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }
}
