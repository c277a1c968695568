/*
 * Defines the auction house's two network payloads and registers both directions: a Request
 * carries one client action to the server, and a View carries one page of Entry rows back to the
 * client. Both are registered under protocol version "2" as optional payloads, so a connection
 * does not require the other side to know them. Server-bound requests run on the main thread and
 * are passed to AuctionHouse.request only when the sender is a ServerPlayer. Client-bound views
 * are queued onto the main thread and handed to the receiver last installed through client. Each
 * codec reads fields in exactly the order and with the same string caps it writes them, so
 * changing one side means changing the other.
 */
package dev.pelderex.arcanahub.auction;

import dev.pelderex.arcanahub.ArcanaHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AuctionPackets {
    /**
     * Tab numbers, sent as a raw varint in Request.tab and View.tab; the codecs do not check
     * incoming values against these.
     */
    public static final int BROWSE = 0;
    public static final int MINE = 1;
    public static final int COLLECT = 2;
    public static final int SALES = 3;
    /**
     * Caps View.entries both when a View is built and when one is decoded, so an oversized page
     * fails before any list is allocated.
     */
    public static final int MAX_ENTRIES = 8;
    /**
     * Caps View.blocked in the same two places as MAX_ENTRIES.
     */
    public static final int MAX_BLOCKED = 512;

    /**
     * Starts as a no-op, so views that arrive before client(...) is called are silently dropped.
     */
    private static Consumer<View> client = view -> {};

    private AuctionPackets() {}

    /**
     * Both payload types use the "arcana_hub" namespace, so their ids differ only by path.
     */
    private static ResourceLocation key(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana_hub", path);
    }

    /**
     * Holds a single receiver: each call replaces the previous one, and null is rejected so the
     * handler never calls null.
     */
    public static void client(Consumer<View> receiver) {
        client = Objects.requireNonNull(receiver);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2").optional();
        // The view is handed over on the main thread through ArcanaHub.safe, with a label naming
        // the screen.
        registrar.playToClient(View.TYPE, View.CODEC,
            (View value, IPayloadContext context) -> context.enqueueWork(() ->
                ArcanaHub.safe("the auction house screen", () -> client.accept(value))));
        registrar.playToServer(Request.TYPE, Request.CODEC,
            (Request value, IPayloadContext context) -> context.enqueueWork(() -> {
                // context.player() is typed as Player; any sender that is not a ServerPlayer is
                // ignored and gets no reply.
                Player sender = context.player();
                if (sender instanceof ServerPlayer player) AuctionHouse.request(player, value);
            }));
    }

    public record Request(String op, int tab, int page, int size, String search, long id, int slot, String expected,
                          int count, int insight, String priceItem, int priceCount) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(key("auction_request"));
        /**
         * The caps passed to writeUtf (16, 32, 128, 128) match the constructor's length check, so
         * any Request that can be built can also be encoded. Decoding reads the same fields in the
         * same order and then passes through the constructor again.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUtf(value.op, 16);
            buffer.writeVarInt(value.tab);
            buffer.writeVarInt(value.page);
            buffer.writeVarInt(value.size);
            buffer.writeUtf(value.search, 32);
            buffer.writeVarLong(value.id);
            buffer.writeVarInt(value.slot);
            buffer.writeUtf(value.expected, 128);
            buffer.writeVarInt(value.count);
            buffer.writeVarInt(value.insight);
            buffer.writeUtf(value.priceItem, 128);
            buffer.writeVarInt(value.priceCount);
        }, buffer -> new Request(buffer.readUtf(16), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
            buffer.readUtf(32), buffer.readVarLong(), buffer.readVarInt(), buffer.readUtf(128), buffer.readVarInt(),
            buffer.readVarInt(), buffer.readUtf(128), buffer.readVarInt()));

        /**
         * Rejects null strings and enforces the codec's caps here, so a bad request fails where it
         * is built instead of when it is encoded.
         */
        public Request {
            op = Objects.requireNonNull(op);
            search = Objects.requireNonNull(search);
            expected = Objects.requireNonNull(expected);
            priceItem = Objects.requireNonNull(priceItem);
            if (op.length() > 16 || search.length() > 32 || expected.length() > 128 || priceItem.length() > 128) throw new IllegalArgumentException("Invalid auction request");
        }

        /**
         * Builds a request that only changes what is shown: id 0, slot -1, empty expected and
         * priceItem, and zero count, insight and priceCount.
         */
        public static Request view(String op, int tab, int page, int size, String search) {
            return new Request(op, tab, page, size, search, 0L, -1, "", 0, 0, "", 0);
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * One auction row. It is not a payload by itself and travels only inside a View. It has no
     * constructor checks, so a who longer than 64 characters or a note longer than 160 fails at
     * encode time in writeUtf.
     */
    public record Entry(long id, ItemStack stack, int count, String who, boolean online, int insight, ItemStack price,
                        int priceCount, long time, String note, boolean mine) {
        static void write(RegistryFriendlyByteBuf buffer, Entry value) {
            buffer.writeVarLong(value.id);
            // The optional stream codec accepts empty stacks, so stack and price may be
            // ItemStack.EMPTY.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.stack);
            buffer.writeVarInt(value.count);
            buffer.writeUtf(value.who, 64);
            buffer.writeBoolean(value.online);
            buffer.writeVarInt(value.insight);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.price);
            buffer.writeVarInt(value.priceCount);
            buffer.writeVarLong(value.time);
            buffer.writeUtf(value.note, 160);
            buffer.writeBoolean(value.mine);
        }

        /**
         * Java evaluates constructor arguments left to right, and that is what makes these inline
         * reads line up with the order in write.
         */
        static Entry read(RegistryFriendlyByteBuf buffer) {
            return new Entry(buffer.readVarLong(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                buffer.readVarInt(), buffer.readUtf(64), buffer.readBoolean(), buffer.readVarInt(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarInt(), buffer.readVarLong(),
                buffer.readUtf(160), buffer.readBoolean());
        }
    }

    /**
     * One full screen state for the client, including a page of entries and a list of blocked id
     * strings.
     */
    public record View(boolean open, int tab, int page, int pages, String search, int insight, int listed,
                       int waiting, String notice, boolean error, List<Entry> entries, boolean staff,
                       List<String> blocked) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(key("auction_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.open);
            buffer.writeVarInt(value.tab);
            buffer.writeVarInt(value.page);
            buffer.writeVarInt(value.pages);
            buffer.writeUtf(value.search, 32);
            buffer.writeVarInt(value.insight);
            buffer.writeVarInt(value.listed);
            buffer.writeVarInt(value.waiting);
            buffer.writeUtf(value.notice, 256);
            buffer.writeBoolean(value.error);
            // Each list is sent as its size followed by its elements, which the reader relies on
            // to know how many to read.
            buffer.writeVarInt(value.entries.size());
            for (Entry entry : value.entries) Entry.write(buffer, entry);
            buffer.writeBoolean(value.staff);
            buffer.writeVarInt(value.blocked.size());
            for (String id : value.blocked) buffer.writeUtf(id, 128);
        }, buffer -> {
            boolean open = buffer.readBoolean();
            int tab = buffer.readVarInt(), page = buffer.readVarInt(), pages = buffer.readVarInt();
            String search = buffer.readUtf(32);
            int insight = buffer.readVarInt(), listed = buffer.readVarInt(), waiting = buffer.readVarInt();
            String notice = buffer.readUtf(256);
            boolean error = buffer.readBoolean();
            int count = buffer.readVarInt();
            // The count is checked before allocating, so a wire count such as 1,000,000 throws
            // instead of reserving memory.
            if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid auction page");
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) entries.add(Entry.read(buffer));
            boolean staff = buffer.readBoolean();
            int blockedCount = buffer.readVarInt();
            if (blockedCount < 0 || blockedCount > MAX_BLOCKED) throw new IllegalArgumentException("Invalid auction page");
            List<String> blocked = new ArrayList<>(blockedCount);
            for (int i = 0; i < blockedCount; i++) blocked.add(buffer.readUtf(128));
            return new View(open, tab, page, pages, search, insight, listed, waiting, notice, error, entries, staff, blocked);
        });

        /**
         * List.copyOf makes the lists unmodifiable and rejects null elements. The size check makes
         * an oversized page fail on the sending side, before the client decoder would refuse it.
         */
        public View {
            entries = List.copyOf(entries);
            blocked = List.copyOf(blocked);
            if (entries.size() > MAX_ENTRIES || blocked.size() > MAX_BLOCKED) throw new IllegalArgumentException("Invalid auction page");
        }

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }
}
