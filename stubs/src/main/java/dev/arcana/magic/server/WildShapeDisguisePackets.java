// Stand-in for Arcana's wild shape payloads (dev.arcana.magic.server.WildShapeDisguisePackets): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.server;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WildShapeDisguisePackets {
    /** The client takes on a wild shape's disguise ("" drops it). */
    public record Request(String shape) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "wild_shape"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.of((buffer, value) -> buffer.writeUtf(value.shape), buffer -> new Request(buffer.readUtf()));

        @Override
        public Type<Request> type() { return TYPE; }
    }

    private WildShapeDisguisePackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (request, context) -> context.enqueueWork(() -> WildShapeDisguises.take(context.player(), request.shape())));
    }
}
