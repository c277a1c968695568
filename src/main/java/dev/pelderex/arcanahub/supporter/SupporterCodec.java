package dev.pelderex.arcanahub.supporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads one player's entitlement from the supporter service body, the shape SupporterHttp
 * documents. Every field is required, values are range-checked, and anything else is refused with
 * SupporterJson.invalid().
 */
final class SupporterCodec {
    /** Cap on the entitlement body in bytes. */
    static final int MAX_BYTES = 8 * 1024;
    private static final long MAX_TIME = 8_640_000_000_000_000L;

    private SupporterCodec() {}

    /** False for null and for the nil UUID, which no cache in this package accepts. */
    static boolean validUuid(UUID uuid) {
        return uuid != null && (uuid.getMostSignificantBits() != 0L || uuid.getLeastSignificantBits() != 0L);
    }

    static SupporterEntitlement decode(byte[] body, UUID expectedPlayer, long requestedAtMillis) throws IOException {
        JsonObject root = SupporterJson.parse(body, MAX_BYTES);
        SupporterJson.fields(root, "schemaVersion", "playerUuid", "serverTime", "revision", "catalogRevision",
                "perksRevision", "active", "rank", "paidThrough", "cacheUntil", "defaultAuction", "auction",
                "lobbySpells", "streak", "defaultMaxHomes", "maxHomes", "customNameColors", "nameColor",
                "maxSpatialAnchors", "spatialAnchorsOffline");
        SupporterJson.number(root, "schemaVersion", 1, 1);
        // The body must answer for the player that was asked about, in canonical lowercase form.
        String rawUuid = SupporterJson.text(root, "playerUuid", 36, false);
        if (!validUuid(expectedPlayer) || !expectedPlayer.toString().equals(rawUuid)) throw SupporterJson.invalid();
        long serverTime = SupporterJson.number(root, "serverTime", 1, MAX_TIME);
        // As for the streaks: the service clock must be within 30 s of ours at the request.
        if (serverTime < requestedAtMillis - 30_000 || serverTime > requestedAtMillis + 30_000) throw SupporterJson.invalid();
        long revision = SupporterJson.number(root, "revision", 0, Long.MAX_VALUE);
        long catalogRevision = SupporterJson.number(root, "catalogRevision", 0, Long.MAX_VALUE);
        // Revision 0 would never be accepted while no default auction is known.
        long perksRevision = SupporterJson.number(root, "perksRevision", 1, Long.MAX_VALUE);
        boolean active = SupporterJson.bool(root, "active");
        SupporterEntitlement.Rank rank = root.get("rank").isJsonNull() ? null : rank(SupporterJson.object(root, "rank"));
        Long paidThrough = root.get("paidThrough").isJsonNull() ? null
                : SupporterJson.number(root, "paidThrough", 0, MAX_TIME);
        // A lease of 1 ms to 60 s, the most the caches hold a value.
        long cacheUntil = SupporterJson.number(root, "cacheUntil", serverTime + 1, serverTime + 60_000);
        SupporterEntitlement.Auction defaultAuction = auction(SupporterJson.object(root, "defaultAuction"));
        SupporterEntitlement.Auction auction = auction(SupporterJson.object(root, "auction"));
        if (!root.get("lobbySpells").isJsonArray()) throw SupporterJson.invalid();
        ArrayList<SupporterEntitlement.LobbySpell> spells = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("lobbySpells")) {
            if (!element.isJsonObject()) throw SupporterJson.invalid();
            JsonObject spell = element.getAsJsonObject();
            SupporterJson.fields(spell, "id", "form");
            spells.add(new SupporterEntitlement.LobbySpell(SupporterJson.text(spell, "id", 128, false),
                    SupporterJson.text(spell, "form", 32, false)));
        }
        JsonObject streakValue = SupporterJson.object(root, "streak");
        SupporterJson.fields(streakValue, "startedAt", "completedMonths");
        Long startedAt = streakValue.get("startedAt").isJsonNull() ? null
                : SupporterJson.number(streakValue, "startedAt", 0, serverTime);
        SupporterEntitlement.Streak streak = new SupporterEntitlement.Streak(startedAt,
                SupporterJson.number(streakValue, "completedMonths", 0, SupporterStreaks.MAX_MONTHS));
        int defaultMaxHomes = (int) SupporterJson.number(root, "defaultMaxHomes", 1, 1000);
        int maxHomes = (int) SupporterJson.number(root, "maxHomes", 1, 1000);
        boolean customNameColors = SupporterJson.bool(root, "customNameColors");
        String nameColor = root.get("nameColor").isJsonNull() ? null : color(root, "nameColor");
        int maxSpatialAnchors = (int) SupporterJson.number(root, "maxSpatialAnchors", 0, 64);
        boolean spatialAnchorsOffline = SupporterJson.bool(root, "spatialAnchorsOffline");
        return new SupporterEntitlement(expectedPlayer, serverTime, revision, catalogRevision, perksRevision, active,
                rank, paidThrough, cacheUntil, defaultAuction, auction, spells, streak, defaultMaxHomes, maxHomes,
                customNameColors, nameColor, maxSpatialAnchors, spatialAnchorsOffline);
    }

    private static SupporterEntitlement.Rank rank(JsonObject value) throws IOException {
        SupporterJson.fields(value, "id", "name", "prefix", "accent", "tabPriority");
        return new SupporterEntitlement.Rank(SupporterJson.text(value, "id", 64, false),
                SupporterJson.text(value, "name", 32, false), SupporterJson.text(value, "prefix", 32, true),
                color(value, "accent"), (int) SupporterJson.number(value, "tabPriority", 0, SupporterPriorityCache.MAX_PRIORITY));
    }

    /** The same bounds the auction settings packet enforces. */
    private static SupporterEntitlement.Auction auction(JsonObject value) throws IOException {
        SupporterJson.fields(value, "maxListings", "listingDays", "feeBasisPoints");
        return new SupporterEntitlement.Auction((int) SupporterJson.number(value, "maxListings", 1, 200),
                (int) SupporterJson.number(value, "listingDays", 1, 30),
                (int) SupporterJson.number(value, "feeBasisPoints", 0, 10_000));
    }

    /** '#RRGGBB', uppercased as /namecolor saves it. */
    private static String color(JsonObject value, String name) throws IOException {
        String color = SupporterJson.text(value, name, 7, false);
        if (!color.matches("#[0-9a-fA-F]{6}")) throw SupporterJson.invalid();
        return color.toUpperCase(Locale.ROOT);
    }
}
