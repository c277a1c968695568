// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload registrations in NetworkRegistry; optional() and versioned() give a changed copy. */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkRegistry.Flow.CLIENTBOUND);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkRegistry.Flow.SERVERBOUND);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkRegistry.Flow.BIDIRECTIONAL);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, NetworkRegistry.Flow flow) {
        // Each call registers at once into NetworkRegistry, where a repeated id replaces the
        // earlier entry without error. NeoForge instead refuses to register the same payload id
        // twice.
        NetworkRegistry.register(new NetworkRegistry.Entry<>(type, codec, handler, flow, version, optional));
        return this;
    }
}
