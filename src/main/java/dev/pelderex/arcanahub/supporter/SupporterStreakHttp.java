/*
 * Reuses SupporterHttp's client settings, headers and bounded body reader for one GET, capping the
 * read at SupporterStreaks.MAX_BYTES instead of the entitlement cap.
 */
package dev.pelderex.arcanahub.supporter;

import java.io.IOException;
import java.net.http.HttpClient;

/** Fetches the streak leaderboard (GET /v1/streaks/leaderboard, see SupporterHttp). */
final class SupporterStreakHttp implements SupporterStreaks.Fetcher {
    private final SupporterConfig config;
    private final HttpClient client;

    SupporterStreakHttp(SupporterConfig config) {
        this.config = config;
        // Each call to client() builds a new no-redirect client, so this fetcher has its own.
        this.client = SupporterHttp.client();
    }

    @Override
    public byte[] fetch() throws IOException {
        return SupporterHttp.body(client, SupporterHttp.request(config, "/v1/streaks/leaderboard").GET().build(),
                SupporterStreaks.MAX_BYTES);
    }
}
