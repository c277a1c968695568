// Stand-in for Arcana's race payloads (dev.arcana.race.RacePackets): plain, written from Arcana Hub's callers alone.
package dev.arcana.race;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Each player's race, told to their client when they log in. */
public final class RacePackets {
    /** Races by player; a player not in the map is human. */
    public static final Map<UUID, String> RACES = new ConcurrentHashMap<>();

    public record State(UUID player, String race) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "race_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, state) -> {
            buffer.writeUUID(state.player);
            buffer.writeUtf(state.race);
        }, buffer -> new State(buffer.readUUID(), buffer.readUtf()));

        @Override
        public Type<State> type() { return TYPE; }
    }

    private RacePackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(State.TYPE, State.CODEC, (state, context) -> {});
    }

    public static void send(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new State(player.getUUID(), RACES.getOrDefault(player.getUUID(), "human")));
    }
}
