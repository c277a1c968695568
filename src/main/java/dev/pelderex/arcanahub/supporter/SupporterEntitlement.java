/*
 * Immutable record of one player's supporter entitlement. It holds revision counters, rank,
 * auction limits, lobby spells, streak, home and anchor limits, and name-color settings. The
 * serverTime and cacheUntil pair bounds how long it may be used. A shorter constructor fills the
 * later perk fields with base values.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.List;
import java.util.UUID;

public record SupporterEntitlement(
        UUID playerUuid,
        long serverTime,
        long revision,
        long catalogRevision,
        long perksRevision,
        boolean active,
        Rank rank,
        Long paidThrough,
        long cacheUntil,
        Auction defaultAuction,
        Auction auction,
        List<LobbySpell> lobbySpells,
        Streak streak,
        int defaultMaxHomes,
        int maxHomes,
        boolean customNameColors,
        String nameColor,
        int maxSpatialAnchors,
        boolean spatialAnchorsOffline
) {
    /**
     * 10 listings lasting 3 days, with a 500 basis point fee.
     */
    public static final Auction STANDARD_AUCTION = new Auction(10, 3, 500);

    public SupporterEntitlement(UUID playerUuid, long serverTime, long revision,
            long catalogRevision, long perksRevision, boolean active, Rank rank,
            Long paidThrough, long cacheUntil, Auction defaultAuction, Auction auction,
            List<LobbySpell> lobbySpells, Streak streak) {
        // Base perks are one home for both the default and the current limit, no custom colors or
        // name color, no spatial anchors and no offline anchors.
        this(playerUuid, serverTime, revision, catalogRevision, perksRevision, active,
                rank, paidThrough, cacheUntil, defaultAuction, auction, lobbySpells,
                streak, 1, 1, false, null, 0, false);
    }

    public SupporterEntitlement {
        // The list becomes an immutable copy; a null list or element throws NullPointerException.
        lobbySpells = List.copyOf(lobbySpells);
    }

    public record Rank(String id, String name, String prefix, String accent, int tabPriority) {}
    public record Auction(int maxListings, int listingDays, int feeBasisPoints) {}
    public record LobbySpell(String id, String form) {}
    public record Streak(Long startedAt, long completedMonths) {}
}
