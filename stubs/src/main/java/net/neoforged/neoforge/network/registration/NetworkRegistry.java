// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Every registered payload by id, with its codec, handler and direction; the launcher routes payloads through it. */
public final class NetworkRegistry {
    public enum Flow {
        CLIENTBOUND, SERVERBOUND, BIDIRECTIONAL;

        boolean toServer() { return this != CLIENTBOUND; }
        boolean toClient() { return this != SERVERBOUND; }
    }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                       IPayloadHandler<T> handler, Flow flow, String version, boolean optional) {
        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) { handler.handle((T) payload, context); }
    }

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();

    private NetworkRegistry() {}

    /** A later registration of the same id replaces the earlier one. */
    static synchronized void register(Entry<?> entry) { ENTRIES.put(entry.type().id(), entry); }

    public static synchronized Entry<?> entry(ResourceLocation id) { return ENTRIES.get(id); }

    /** The ids of all registered payloads (a modded client opens all of them). */
    public static synchronized Set<ResourceLocation> channels() { return Set.copyOf(ENTRIES.keySet()); }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, T> codec(CustomPacketPayload.Type<T> type) {
        Entry<?> entry = ENTRIES.get(type.id());
        if (entry == null) throw new IllegalArgumentException("No payload registered as " + type.id());
        return (StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec();
    }

    /** A payload a client sent: its server-side handler runs with the listener's player; an unknown one disconnects. */
    public static void handleServerbound(ServerCommonPacketListenerImpl listener, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload.type().id());
        if (entry == null || !entry.flow().toServer()) {
            listener.disconnect(Component.literal("Unexpected payload " + payload.type().id()));
            return;
        }
        Player player = listener instanceof ServerGamePacketListenerImpl game ? game.player : null;
        entry.handle(payload, new Context(player) {
            @Override
            public void reply(CustomPacketPayload answer) {
                if (listener instanceof ServerGamePacketListenerImpl game) PacketDistributor.sendToPlayer(game.player, answer);
            }

            @Override
            public void disconnect(Component reason) { listener.disconnect(reason); }
        });
    }

    /** A payload that reached a client: its client-side handler runs with the local player. */
    public static void handleClientbound(CustomPacketPayload payload, Player clientPlayer) {
        Entry<?> entry = entry(payload.type().id());
        if (entry == null || !entry.flow().toClient()) {
            throw new IllegalStateException("No client handler for payload " + payload.type().id());
        }
        entry.handle(payload, new Context(clientPlayer) {
            @Override
            public void reply(CustomPacketPayload answer) { PacketDistributor.sendToServer(answer); }

            // This only prints the reason to standard output, whereas NeoForge's disconnect closes
            // the connection.
            @Override
            public void disconnect(Component reason) {
                System.out.println("[client] disconnected: " + reason.getString());
            }
        });
    }

    private abstract static class Context implements IPayloadContext {
        private final Player player;

        Context(Player player) { this.player = player; }

        @Override
        public Player player() { return player; }

        /**
         * Runs the work at once on the calling thread and turns a RuntimeException into a failed
         * future. NeoForge's IPayloadContext instead hands the work to the game's main thread.
         */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.err.println("Payload work failed: " + e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
