/*
 * Resolves a player's auction terms: the current supporter entitlement, else the server default,
 * else STANDARD_AUCTION. fee charges in basis points.
 */
package dev.pelderex.arcanahub.supporter;

import net.minecraft.server.level.ServerPlayer;

public final class SupporterBenefits {
  private SupporterBenefits() {}

  public static SupporterEntitlement.Auction auction(ServerPlayer player) {
    return SupporterServer.current(player)
        .map(SupporterEntitlement::auction)
        .orElseGet(() -> baseline(player));
  }

  public static SupporterEntitlement.Auction baseline(ServerPlayer player) {
    return player == null
        ? SupporterEntitlement.STANDARD_AUCTION
        : SupporterServer.defaultAuction(player.getServer()).orElse(SupporterEntitlement.STANDARD_AUCTION);
  }

  /**
   * Negative prices count as 0, the rate is clamped to 0..10,000, and the result rounds down.
   * Example: price 123,456 at 250 basis points gives 12 × 250 = 3,000 plus 3,456 × 250 / 10,000 =
   * 86, so the fee is 3,086.
   */
  public static long fee(long price, int basisPoints) {
    var value = Math.max(0L, price);
    var rate = Math.clamp(basisPoints, 0, 10_000);
    // Split the multiplication so large prices cannot overflow.
    return value / 10_000L * rate + (value % 10_000L) * rate / 10_000L;
  }
}
