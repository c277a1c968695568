// Stand-in for Arcana's magic payloads (dev.arcana.magic.network.MagicPackets): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.network;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.WindFlight;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** What Arcana's client asks of the server: magic requests and wind flight controls. */
public final class MagicPackets {
    public enum Action {
        CAST_BEGIN, CAST_HOLD, CAST_END, INCANTATION, RELEASE_INCANTATION, AURA_TOGGLE, SONIC_BOOM, SNIFF,
        ARCANE_TOUCH, SEEK_SPRING, BUFF_TOGGLE, SKILL_TOGGLE, ARROW_TOGGLE, FOCUS, AWAKEN, FORM, ASCEND, MASTERY_BOOK
    }

    /** A request: the action, the spell or skill it names, and a value (bar slot, form, tier or grade). */
    public record Request(Action action, String id, String value) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "magic_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buffer, request) -> {
            buffer.writeUtf(request.action.name());
            buffer.writeUtf(request.id);
            buffer.writeUtf(request.value);
        }, buffer -> new Request(Action.valueOf(buffer.readUtf()), buffer.readUtf(), buffer.readUtf()));

        @Override
        public Type<Request> type() { return TYPE; }
    }

    /** Wind flight controls. */
    public record FlightInput(boolean boost, boolean kicked) implements CustomPacketPayload {
        public static final Type<FlightInput> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "flight_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightInput> CODEC = StreamCodec.of((buffer, input) -> {
            buffer.writeBoolean(input.boost);
            buffer.writeBoolean(input.kicked);
        }, buffer -> new FlightInput(buffer.readBoolean(), buffer.readBoolean()));

        @Override
        public Type<FlightInput> type() { return TYPE; }
    }

    private MagicPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (request, context) -> context.enqueueWork(() -> handle((ServerPlayer) context.player(), request)));
        registrar.playToServer(FlightInput.TYPE, FlightInput.CODEC, (input, context) -> context.enqueueWork(
                () -> WindFlight.input((ServerPlayer) context.player(), input.boost(), input.kicked())));
    }

    /** Runs a request; a refusal is told on the action bar. The actions not listed have no part in the stand-in. */
    static void handle(ServerPlayer player, Request request) {
        MagicServer magic = MagicServer.INSTANCE;
        try {
            switch (request.action()) {
                case CAST_BEGIN -> magic.begin(player, Integer.parseInt(request.value()));
                case CAST_END -> magic.cancelChannel(player, null);
                case INCANTATION -> {
                    MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(request.id());
                    if (spell != null) magic.begin(player, spell, false, true);
                }
                case SKILL_TOGGLE -> {
                    MagicProfile profile = magic.profile(player);
                    if (profile.skills.contains(request.id()) && !profile.enabledSkills.remove(request.id())) {
                        profile.enabledSkills.add(request.id());
                    }
                    magic.sync(player, false);
                }
                case FORM -> SpellEvolution.chooseForm(player, request.id(), request.value());
                case ASCEND -> SpellEvolution.ascend(player, request.id(), Integer.parseInt(request.value()));
                case MASTERY_BOOK -> ProgressionContent.mastery(player, request.id(), Integer.parseInt(request.value()));
                default -> { }
            }
        } catch (IllegalStateException | IllegalArgumentException refused) {
            player.displayClientMessage(Component.literal(refused.getMessage()), true);
        }
    }
}
