/*
 * Sends each player's auction terms and remaining flight lease to the client over an optional
 * custom payload. Every 20 server ticks, tick calls send for each online player, wrapping each
 * call in ArcanaHub.safe with a label. send skips clients without the channel. On the client,
 * register passes each payload to the current receiver, which client replaces. Settings checks its
 * ranges in its constructor, so building or decoding out-of-range values throws.
 */
package dev.pelderex.arcanahub.supporter;

import dev.pelderex.arcanahub.ArcanaHub;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "arcana_hub")
public final class SupporterAuctionPackets {
  /**
   * Ignores payloads until client installs a receiver.
   */
  private static BiConsumer<Settings, Player> receiver = (value, player) -> {};

  private SupporterAuctionPackets() {}

  public static void register(RegisterPayloadHandlersEvent event) {
    event
        .registrar("1")
        .optional()
        .playToClient(
            Settings.TYPE,
            Settings.CODEC,
            (value, context) -> context.enqueueWork(() -> receiver.accept(value, context.player())));
  }

  public static void client(BiConsumer<Settings, Player> next) {
    receiver = Objects.requireNonNull(next);
  }

  public static void send(ServerPlayer player) {
    // Clients that did not register the channel get nothing.
    if (!player.connection.hasChannel(Settings.TYPE)) return;
    PacketDistributor.sendToPlayer(
        player,
        new Settings(
            SupporterBenefits.auction(player),
            SupporterBenefits.baseline(player),
            (int)
                Math.min(
                    FlightPermissionLease.MAX_MILLIS,
                    SupporterServer.remainingLeaseMillis(player))));
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // Runs on every 20th tick, so every tick count divisible by 20 sends.
    if (event.getServer().getTickCount() % 20 != 0) return;
    event
        .getServer()
        .getPlayerList()
        .getPlayers()
        .forEach(player -> ArcanaHub.safe("supporter auction settings", () -> send(player)));
  }

  public record Settings(
      SupporterEntitlement.Auction auction,
      SupporterEntitlement.Auction baseline,
      int leaseMillis)
      implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Settings> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("arcana_hub", "supporter_auction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC =
        StreamCodec.of(
            (b, value) -> {
              write(b, value.auction);
              write(b, value.baseline);
              b.writeVarInt(value.leaseMillis);
            },
            b -> new Settings(read(b), read(b), b.readVarInt()));

    public Settings {
      validate(auction);
      validate(baseline);
      // Accepts up to 60,000 ms, although send never exceeds 2,500.
      if (leaseMillis < 0 || leaseMillis > 60_000)
        throw new IllegalArgumentException("Invalid supporter lease");
    }

    private static void validate(SupporterEntitlement.Auction value) {
      // Fee basis points run from 0 to 10,000, where 10,000 is the whole price.
      if (value == null
          || value.maxListings() < 1
          || value.maxListings() > 200
          || value.listingDays() < 1
          || value.listingDays() > 30
          || value.feeBasisPoints() < 0
          || value.feeBasisPoints() > 10_000)
        throw new IllegalArgumentException("Invalid auction settings");
    }

    private static void write(RegistryFriendlyByteBuf b, SupporterEntitlement.Auction value) {
      b.writeVarInt(value.maxListings());
      b.writeVarInt(value.listingDays());
      b.writeVarInt(value.feeBasisPoints());
    }

    private static SupporterEntitlement.Auction read(RegistryFriendlyByteBuf b) {
      return new SupporterEntitlement.Auction(
          b.readVarInt(), b.readVarInt(), b.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<Settings> type() {
      return TYPE;
    }
  }
}
