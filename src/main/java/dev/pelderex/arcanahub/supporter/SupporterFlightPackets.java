/*
 * Grants and revokes lobby wind flight on clients through a leased permission packet. Every 10
 * server ticks each online player is checked. Flight is granted when the player has a remaining
 * supporter lease and LobbySupporterFlight allows the wind flight perk, with the lease capped at
 * MAX_LEASE_MILLIS. SENT records who currently holds a grant, so grants are resent on each check
 * to renew the lease and a revoke (wind false, lease 0) goes out once. SENT and the packet counter
 * are static; they are reset when a different server object is seen or when the owning server
 * stops.
 */
package dev.pelderex.arcanahub.supporter;

import dev.pelderex.arcanahub.LobbySupporterFlight;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterFlightPackets {
    public record Permission(UUID player, long sequence, boolean wind, int leaseMillis)
            implements CustomPacketPayload {
        public static final Type<Permission> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "arcana_hub", "supporter_flight"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Permission> CODEC =
                StreamCodec.of((buffer, value) -> {
                    buffer.writeUUID(value.player);
                    buffer.writeVarLong(value.sequence);
                    buffer.writeBoolean(value.wind);
                    buffer.writeVarInt(value.leaseMillis);
                }, buffer -> new Permission(buffer.readUUID(), buffer.readVarLong(),
                        buffer.readBoolean(), buffer.readVarInt()));

        public Permission {
            Objects.requireNonNull(player);
            // A grant needs a positive lease and a revoke carries 0; leases above MAX_LEASE_MILLIS
            // are rejected when encoding and when decoding, since the codec builds packets through
            // this constructor.
            if (sequence < 0 || leaseMillis < 0
                    || leaseMillis > SupporterColorCache.MAX_LEASE_MILLIS
                    || wind && leaseMillis == 0)
                throw new IllegalArgumentException("Invalid lobby flight permission");
        }

        @Override
        public Type<Permission> type() { return TYPE; }
    }

    private static BiConsumer<Permission, Player> client = (packet, player) -> {};
    /**
     * Players whose latest recorded state is a grant.
     */
    private static final Set<UUID> SENT = new HashSet<>();
    private static MinecraftServer owner;
    /**
     * Pre-incremented for each packet, so the first packet after a reset carries 1.
     */
    private static long sequence;

    private SupporterFlightPackets() {}

    public static void client(BiConsumer<Permission, Player> receiver) {
        client = Objects.requireNonNull(receiver);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("supporter-flight-1").optional().playToClient(Permission.TYPE,
                Permission.CODEC, (packet, context) -> context.enqueueWork(() ->
                        client.accept(packet, context.player())));
    }

    public static void send(ServerPlayer player) {
        // A different server object means the state belongs to an earlier server, so it is reset.
        if (owner != player.getServer()) {
            owner = player.getServer();
            SENT.clear();
            sequence = 0;
        }
        // Capped before the int cast; e.g. 60000 ms remaining becomes 2500, and 0 means no lease.
        int remaining = (int) Math.min(SupporterColorCache.MAX_LEASE_MILLIS,
                SupporterServer.remainingLeaseMillis(player));
        boolean wind = remaining > 0 && LobbySupporterFlight.allows(player, "arcana:wind_flight");
        // Only send when flight is granted or a previous grant has to be revoked.
        boolean old = wind ? SENT.add(player.getUUID()) : SENT.remove(player.getUUID());
        // Clients without the optional channel are skipped, but SENT has already changed for them.
        if (!wind && !old || player.connection == null
                || !player.connection.hasChannel(Permission.TYPE)) return;
        PacketDistributor.sendToPlayer(player, new Permission(player.getUUID(),
                ++sequence, wind, wind ? remaining : 0));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // 10 ticks is 500 ms at 20 ticks per second, so a 2500 ms grant is renewed several times
        // before it runs out.
        if (event.getServer().getTickCount() % 10 == 0) for (ServerPlayer player :
                event.getServer().getPlayerList().getPlayers()) send(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the record means a rejoining player without flight receives no revoke.
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Only the server that owns the state resets it.
        if (owner == event.getServer()) {
            owner = null;
            SENT.clear();
            sequence = 0;
        }
    }
}
