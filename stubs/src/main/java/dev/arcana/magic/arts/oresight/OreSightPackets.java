// Stand-in for Arcana's Ore Sight payloads (dev.arcana.magic.arts.oresight.OreSightPackets): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.arts.oresight;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class OreSightPackets {
    /** The ore positions Ore Sight found for the client, packed as BlockPos.asLong packs them. */
    public record Found(long[] positions) implements CustomPacketPayload {
        public static final Type<Found> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_found"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Found> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.positions.length);
            for (long position : value.positions) buffer.writeLong(position);
        }, buffer -> {
            long[] positions = new long[buffer.readVarInt()];
            for (int i = 0; i < positions.length; i++) positions[i] = buffer.readLong();
            return new Found(positions);
        });

        @Override
        public Type<Found> type() { return TYPE; }

        @Override
        public String toString() { return "Found[positions=" + Arrays.toString(positions) + "]"; }
    }

    private OreSightPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Found.TYPE, Found.CODEC, (found, context) -> {});
    }
}
