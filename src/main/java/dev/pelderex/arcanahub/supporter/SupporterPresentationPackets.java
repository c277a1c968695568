/*
 * Defines the clientbound payload that carries a tab-priority snapshot and registers it on an
 * optional channel. Received packets go to a receiver that the client side installs. The codec
 * writes a sequence number, an entry count, then each entry's UUID, priority and lease. The record
 * constructor copies the list and validates it through SupporterPriorityCache, so snapshots built
 * for sending and snapshots just decoded pass the same check.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class SupporterPresentationPackets {
    /**
     * Defaults to a no-op, so packets that arrive before a receiver is installed are ignored.
     * client() replaces it and rejects null.
     */
    private static BiConsumer<Snapshot, Player> client = (packet, player) -> { };

    private SupporterPresentationPackets() {
    }

    public record Snapshot(long sequence, List<SupporterPriorityCache.Entry> entries)
        implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "arcana_hub", "supporter_presentation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarLong(packet.sequence());
                buffer.writeVarInt(packet.entries().size());
                for (SupporterPriorityCache.Entry entry : packet.entries()) {
                    buffer.writeUUID(entry.player());
                    buffer.writeVarInt(entry.priority());
                    buffer.writeVarInt(entry.leaseMillis());
                }
            },
            buffer -> {
                long sequence = buffer.readVarLong();
                int count = buffer.readVarInt();
                // Checked before the list is sized from count, so a bad count cannot force a huge
                // allocation. The bound matches the sender's 1024-entry cap.
                if (count < 0 || count > SupporterPriorityCache.MAX_PLAYERS) throw new IllegalArgumentException("Invalid supporter presentation size");
                ArrayList<SupporterPriorityCache.Entry> entries = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    entries.add(new SupporterPriorityCache.Entry(buffer.readUUID(),
                        buffer.readVarInt(), buffer.readVarInt()));
                }
                return new Snapshot(sequence, entries);
            });

        public Snapshot {
            // List.copyOf yields an unmodifiable copy and throws on null elements. Validation
            // follows, so invalid data fails here during decoding as well as on construction.
            entries = List.copyOf(entries);
            SupporterPriorityCache.validate(sequence, entries);
        }

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }

    public static void client(BiConsumer<Snapshot, Player> receiver) {
        client = Objects.requireNonNull(receiver);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without this payload still connect, and the sender skips them
        // through hasChannel. enqueueWork runs the receiver on the main game thread rather than
        // the network thread.
        event.registrar("supporter-presentation-1").optional().playToClient(
            Snapshot.TYPE, Snapshot.CODEC,
            (packet, context) -> context.enqueueWork(
                () -> client.accept(packet, context.player())));
    }
}
