package dev.pelderex.arcanahub;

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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads for the hub's world menu: the menu itself (server to client), and the join,
 * refresh and mod-report requests (client to server).
 */
public final class HubPackets {
    /** Matches HubConfig: ids up to 32, names up to 48 plus " (staff)", descriptions up to 160. */
    static final int MAX_ID = 32;
    static final int MAX_NAME = 48 + " (staff)".length();
    static final int MAX_DESCRIPTION = 160;
    static final int MAX_MODS = 512;
    static final int MAX_MOD_ID = 128;

    /**
     * Starts as a no-op, so a menu that arrives before the client has registered a receiver is
     * dropped rather than failing.
     */
    private static Consumer<Menu> client = menu -> {};

    private HubPackets() {}

    private static ResourceLocation key(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana_hub", path);
    }

    public static void client(Consumer<Menu> receiver) {
        client = Objects.requireNonNull(receiver);
    }

    static void send(ServerPlayer player, Menu menu) {
        PacketDistributor.sendToPlayer(player, menu);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional, because vanilla clients join the hub too; both sides test hasChannel before
        // sending.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.playToClient(Menu.TYPE, Menu.CODEC,
            (Menu value, IPayloadContext context) -> context.enqueueWork(() ->
                ArcanaHub.safe("the hub menu", () -> client.accept(value))));
        registrar.playToServer(Join.TYPE, Join.CODEC,
            (Join value, IPayloadContext context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                if (sender instanceof ServerPlayer player) HubServer.join(player, value.id());
            }));
        registrar.playToServer(Refresh.TYPE, Refresh.CODEC,
            (Refresh value, IPayloadContext context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                // open=false updates an open menu in place and never opens a closed one.
                if (sender instanceof ServerPlayer player) HubServer.menu(player, false);
            }));
        registrar.playToServer(Mods.TYPE, Mods.CODEC,
            (Mods value, IPayloadContext context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                if (sender instanceof ServerPlayer player) ModLock.report(player, value.ids());
            }));
    }

    public record Entry(String id, String name, String description, boolean online, int players, int max) {
        public Entry {
            id = Objects.requireNonNull(id);
            name = Objects.requireNonNull(name);
            description = Objects.requireNonNull(description);
            if (id.length() > MAX_ID || name.length() > MAX_NAME || description.length() > MAX_DESCRIPTION)
                throw new IllegalArgumentException("Invalid hub world");
        }

        /** Must stay in step with read. */
        static void write(RegistryFriendlyByteBuf buffer, Entry value) {
            buffer.writeUtf(value.id, MAX_ID);
            buffer.writeUtf(value.name, MAX_NAME);
            buffer.writeUtf(value.description, MAX_DESCRIPTION);
            buffer.writeBoolean(value.online);
            buffer.writeVarInt(value.players);
            buffer.writeVarInt(value.max);
        }

        static Entry read(RegistryFriendlyByteBuf buffer) {
            return new Entry(buffer.readUtf(MAX_ID), buffer.readUtf(MAX_NAME), buffer.readUtf(MAX_DESCRIPTION),
                buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt());
        }
    }

    public record Menu(boolean lobby, boolean open, List<Entry> worlds) implements CustomPacketPayload {
        public static final Type<Menu> TYPE = new Type<>(key("hub_menu"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.lobby);
            buffer.writeBoolean(value.open);
            buffer.writeVarInt(value.worlds.size());
            for (Entry entry : value.worlds) Entry.write(buffer, entry);
        }, buffer -> {
            boolean lobby = buffer.readBoolean();
            boolean open = buffer.readBoolean();
            int count = buffer.readVarInt();
            // Bounded before the list is allocated.
            if (count < 0 || count > HubConfig.MAX_WORLDS) throw new IllegalArgumentException("Invalid hub menu");
            List<Entry> worlds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) worlds.add(Entry.read(buffer));
            return new Menu(lobby, open, worlds);
        });

        public Menu {
            worlds = List.copyOf(worlds);
            if (worlds.size() > HubConfig.MAX_WORLDS) throw new IllegalArgumentException("Invalid hub menu");
        }

        @Override
        public Type<Menu> type() {
            return TYPE;
        }
    }

    public record Join(String id) implements CustomPacketPayload {
        public static final Type<Join> TYPE = new Type<>(key("hub_join"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Join> CODEC = StreamCodec.of(
            (buffer, value) -> buffer.writeUtf(value.id, MAX_ID), buffer -> new Join(buffer.readUtf(MAX_ID)));

        public Join {
            id = Objects.requireNonNull(id);
            if (id.length() > MAX_ID) throw new IllegalArgumentException("Invalid hub join");
        }

        @Override
        public Type<Join> type() {
            return TYPE;
        }
    }

    public record Refresh() implements CustomPacketPayload {
        public static final Type<Refresh> TYPE = new Type<>(key("hub_refresh"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Refresh> CODEC = StreamCodec.of(
            (buffer, value) -> {}, buffer -> new Refresh());

        @Override
        public Type<Refresh> type() {
            return TYPE;
        }
    }

    public record Mods(List<String> ids) implements CustomPacketPayload {
        public static final Type<Mods> TYPE = new Type<>(key("hub_mods"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Mods> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.ids.size());
            for (String id : value.ids) buffer.writeUtf(id, MAX_MOD_ID);
        }, buffer -> {
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_MODS) throw new IllegalArgumentException("Invalid mod report");
            List<String> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) ids.add(buffer.readUtf(MAX_MOD_ID));
            return new Mods(ids);
        });

        public Mods {
            ids = List.copyOf(ids);
            if (ids.size() > MAX_MODS || ids.stream().anyMatch(id -> id.length() > MAX_MOD_ID))
                throw new IllegalArgumentException("Invalid mod report");
        }

        @Override
        public Type<Mods> type() {
            return TYPE;
        }
    }
}
