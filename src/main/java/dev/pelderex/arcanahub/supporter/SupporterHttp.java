/*
 * The supporter (store) service protocol, spoken by SupporterHttp, SupporterStreakHttp and
 * /link (StoreLinkCommand, through SupporterServer.storeRequest). Every request goes to the origin
 * from arcana-store-supporters.json ("serviceUrl") and carries
 *     Authorization: Bearer <ARCANA_MEMBERSHIPS_GAME_TOKEN>
 *     Accept: application/json
 * Redirects are not followed. Only 200 counts as an answer; any other status is "unavailable".
 *
 * GET /v1/entitlements/<uuid>
 *     One player's entitlement; <uuid> is the canonical lowercase UUID. Reply 200 with at most
 *     8192 bytes of UTF-8 JSON, exactly these keys (no more, no fewer; times are Unix ms):
 *     {"schemaVersion": 1,
 *      "playerUuid": "<uuid, as asked>",
 *      "serverTime": <now, within 30 s of the game server's clock>,
 *      "revision": <n >= 0>, "catalogRevision": <n >= 0>, "perksRevision": <n >= 1>,
 *      "active": <bool, a paid supporter>,
 *      "rank": null | {"id": "<1..64>", "name": "<1..32>", "prefix": "<0..32>",
 *                      "accent": "#RRGGBB", "tabPriority": <0..100000>},
 *      "paidThrough": null | <ms>,
 *      "cacheUntil": <serverTime + 1 .. serverTime + 60000>,
 *      "defaultAuction": {"maxListings": <1..200>, "listingDays": <1..30>, "feeBasisPoints": <0..10000>},
 *      "auction": <same shape; the player's own terms>,
 *      "lobbySpells": [{"id": "<1..128>", "form": "<1..32>"}, ...at most 16],
 *      "streak": {"startedAt": null | <ms <= serverTime>, "completedMonths": <0..4000000>},
 *      "defaultMaxHomes": <1..1000>, "maxHomes": <1..1000>,
 *      "customNameColors": <bool>, "nameColor": null | "#RRGGBB",
 *      "maxSpatialAnchors": <0..64>, "spatialAnchorsOffline": <bool>}
 *     Strings hold no '<', '>' or control characters. An unpaid player is "active": false with
 *     rank null and the standard terms (defaultAuction = auction = 10 listings, 3 days, 500).
 *
 * PUT /v1/entitlements/<uuid>/name-color
 *     Content-Type: application/json, body {"nameColor": "#RRGGBB"} or {"nameColor": null} (reset).
 *     Reply 200 with the updated entitlement, same shape as above. A player without
 *     customNameColors gets 403 (a reset is always allowed).
 *
 * GET /v1/streaks/leaderboard
 *     Reply 200 with at most 4096 bytes:
 *     {"schemaVersion": 1, "serverTime": <ms, within 30 s>, "cacheUntil": <serverTime + 1 .. + 60000>,
 *      "entries": [{"playerUuid": "<uuid>", "completedMonths": <0..4000000>, "startedAt": <0..serverTime>},
 *                  ...at most 10, oldest startedAt first, then playerUuid ascending, each player once]}
 *
 * POST /v1/links (StoreLinkCommand documents it)
 */
package dev.pelderex.arcanahub.supporter;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** Fetches entitlements and saves name colours over HTTP. Runs on the entitlement workers. */
final class SupporterHttp implements SupporterEntitlements.Fetcher {
    private final SupporterConfig config;
    private final HttpClient client;

    SupporterHttp(SupporterConfig config) {
        this.config = config;
        this.client = client();
    }

    @Override
    public byte[] fetch(UUID playerUuid) throws IOException {
        return body(client, request(config, "/v1/entitlements/" + playerUuid).GET().build(), SupporterCodec.MAX_BYTES);
    }

    @Override
    public byte[] changeColor(UUID playerUuid, String color) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("nameColor", color);
        return body(client, request(config, "/v1/entitlements/" + playerUuid + "/name-color")
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
                SupporterCodec.MAX_BYTES);
    }

    /** Never follows redirects, so the token only goes to the configured origin. */
    static HttpClient client() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /** A request to the service path with the game token and a 10 s timeout. */
    static HttpRequest.Builder request(SupporterConfig config, String path) {
        return HttpRequest.newBuilder(URI.create(config.origin + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + config.token)
                .header("Accept", "application/json")
                .header("User-Agent", "ArcanaHub supporters");
    }

    /**
     * Sends the request and returns at most maximum + 1 bytes of a 200 body, so the decoder can
     * tell an oversize body. An interrupt (a cancelled fetch) ends the call as an IOException and
     * keeps the thread's interrupt flag.
     */
    static byte[] body(HttpClient client, HttpRequest request, int maximum) throws IOException {
        HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Supporter request cancelled");
        }
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Supporter service answered " + response.statusCode());
            if (response.headers().firstValueAsLong("Content-Length").orElse(0L) > maximum) throw SupporterJson.invalid();
            byte[] bytes = input.readNBytes(maximum + 1);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Supporter request cancelled");
            return bytes;
        }
    }
}
