/*
 * Defines the server-to-client snapshot payload for supporter name colors and registers its
 * handler. The codec writes a var-long sequence and an entry count, then a UUID, color and lease
 * for each entry. Decoding caps the count at MAX_PLAYERS before allocating, and each Entry
 * constructor rejects bad values. On the client, received snapshots go through the work queue to
 * the receiver installed with client(), which does nothing until one is set.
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
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SupporterColorPackets {
    public record Snapshot(long sequence, List<SupporterColorCache.Entry> entries)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "arcana_hub", "supporter_name_colors"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeVarLong(value.sequence());
                    buffer.writeVarInt(value.entries().size());
                    for (SupporterColorCache.Entry entry : value.entries()) {
                        buffer.writeUUID(entry.player());
                        buffer.writeVarInt(entry.color());
                        buffer.writeVarInt(entry.leaseMillis());
                    }
                }, buffer -> {
                    long sequence = buffer.readVarLong();
                    int count = buffer.readVarInt();
                    // Checked before the ArrayList is sized, so a large count never drives a large
                    // allocation; the Snapshot constructor checks the same bound again.
                    if (count < 0 || count > SupporterColorCache.MAX_PLAYERS)
                        throw new IllegalArgumentException("Invalid supporter color count");
                    ArrayList<SupporterColorCache.Entry> entries = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) entries.add(new SupporterColorCache.Entry(
                            buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt()));
                    return new Snapshot(sequence, entries);
                });

        public Snapshot {
            // List.copyOf makes the list immutable and throws on a null element; validate then
            // checks the sequence, the size and duplicate players, so encoded and decoded
            // snapshots obey the same rules.
            entries = List.copyOf(entries);
            SupporterColorCache.validate(sequence, entries);
        }

        @Override
        public Type<Snapshot> type() { return TYPE; }
    }

    /**
     * Replaced through client(); the registered handler reads this field on each packet, so it
     * always calls the latest receiver.
     */
    private static BiConsumer<Snapshot, Player> client = (packet, player) -> {};

    private SupporterColorPackets() {}

    public static void client(BiConsumer<Snapshot, Player> receiver) {
        client = Objects.requireNonNull(receiver);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets peers without this channel still connect; enqueueWork runs the receiver
        // on the main thread rather than the network thread.
        event.registrar("supporter-colors-1").optional().playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() ->
                        client.accept(packet, context.player())));
    }
}
