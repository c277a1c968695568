/*
 * Treats the auction terms the server grants as a timed lease. A settings packet sets the baseline
 * terms, the granted terms and the lease length. current() returns the granted terms until the
 * deadline passes and the baseline terms after that. The fee and label helpers rewrite prices and
 * UI text from whichever terms are current.
 */
package dev.pelderex.arcanahub.client;

import dev.pelderex.arcanahub.supporter.SupporterAuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterBenefits;
import dev.pelderex.arcanahub.supporter.SupporterEntitlement;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public final class SupporterAuctionClient {
    private static SupporterEntitlement.Auction baseline = SupporterEntitlement.STANDARD_AUCTION;
    private static SupporterEntitlement.Auction current = baseline;
    private static long deadline;

    private SupporterAuctionClient() {
    }

    public static void receive(SupporterAuctionPackets.Settings settings, Player connectionPlayer) {
        // Drops packets whose player is not the current local player, or that arrive when there is
        // no connection.
        if (connectionPlayer == null || Minecraft.getInstance().player != connectionPlayer
                || Minecraft.getInstance().getConnection() == null) return;
        baseline = settings.baseline();
        current = settings.auction();
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(settings.leaseMillis());
    }

    public static SupporterEntitlement.Auction current() {
        // Compares by subtraction so a wrap of nanoTime does not flip the result.
        return deadline - System.nanoTime() > 0L ? current : baseline;
    }

    public static void clear() {
        baseline = SupporterEntitlement.STANDARD_AUCTION;
        current = baseline;
        deadline = 0L;
    }

    public static long received(long price) {
        // The seller's proceeds are the price, floored at zero, minus the fee at the current basis
        // points.
        return Math.max(0L, price) - SupporterBenefits.fee(price, current().feeBasisPoints());
    }

    public static String label(String original) {
        final SupporterEntitlement.Auction settings = current();
        // Replaces the fixed limit with the current one; with 20 listings, "2/10" becomes "2/20".
        if (original.endsWith("/10")) return original.substring(0, original.length() - 2) + settings.maxListings();
        if (original.endsWith("/10 up  \u00b7  3 days")) {
            return original.substring(0, original.length() - "/10 up  \u00b7  3 days".length())
                    + "/" + settings.maxListings() + " up  \u00b7  "
                    + settings.listingDays() + (settings.listingDays() == 1 ? " day" : " days");
        }
        if (original.contains("(5% fee)")) {
            // Formats basis points as a percentage and strips trailing zeros and a bare dot; 250
            // gives "2.50", which becomes "2.5% fee", and 500 gives "5% fee".
            return original.replace("(5% fee)", "(" + String.format(Locale.ROOT, "%.2f",
                            settings.feeBasisPoints() / 100.0).replaceAll("0+$", "").replaceAll("\\.$", "") + "% fee)");
        }
        return original;
    }
}
