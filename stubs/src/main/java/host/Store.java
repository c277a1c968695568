// Stand-in for the Arcana supporter/store service (billing): plain, written from Arcana Hub's callers alone.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store service on 127.0.0.1, speaking the protocol documented in SupporterHttp and
 * StoreLinkCommand. Every player is unpaid (active false, no rank, the standard terms) and the
 * streak leaderboard is empty. It has issued no link code, so it refuses every one. A request
 * without the bearer token it was started with gets 401.
 * Run it with: ARCANA_MEMBERSHIPS_GAME_TOKEN=... java -cp (the launcher's class path) host.Store --port N
 * Only test code, by extending it, issues codes or makes a player paid.
 */
public class Store implements AutoCloseable {
    private final HttpServer http;
    private final String token;
    private final Map<UUID, String> colors = new ConcurrentHashMap<>();

    /** Starts the store on this port (0: any free port), accepting only this game token. */
    public Store(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (RuntimeException bad) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Whether this code links an account: the store has given out none. */
    protected boolean redeem(String code) {
        return false;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (method.equals("POST") && exchange.getRequestURI().getPath().equals("/v1/links")) {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            UUID.fromString(body.get("playerUuid").getAsString());
            boolean linked = redeem(body.get("code").getAsString());
            System.out.println("store: link for " + body.get("playerName").getAsString() + (linked ? ": linked" : ": refused"));
            exchange.sendResponseHeaders(linked ? 204 : 404, -1);
        } else if (method.equals("GET") && exchange.getRequestURI().getPath().equals("/v1/streaks/leaderboard")) {
            long now = System.currentTimeMillis();
            JsonObject board = new JsonObject();
            board.addProperty("schemaVersion", 1);
            board.addProperty("serverTime", now);
            board.addProperty("cacheUntil", now + 60_000);
            board.add("entries", new JsonArray());
            json(exchange, board);
        } else if (path.length == 4 && path[1].equals("v1") && path[2].equals("entitlements") && method.equals("GET")) {
            json(exchange, entitlement(UUID.fromString(path[3])));
        } else if (path.length == 5 && path[2].equals("entitlements") && path[4].equals("name-color") && method.equals("PUT")) {
            UUID player = UUID.fromString(path[3]);
            JsonElement color = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject().get("nameColor");
            if (color.isJsonNull()) {
                colors.remove(player);
            } else if (entitlement(player).get("customNameColors").getAsBoolean()) {
                colors.put(player, color.getAsString());
            } else {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            json(exchange, entitlement(player));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** The player's entitlement: unpaid, with the name colour last saved. */
    protected JsonObject entitlement(UUID player) {
        long now = System.currentTimeMillis();
        JsonObject value = new JsonObject();
        value.addProperty("schemaVersion", 1);
        value.addProperty("playerUuid", player.toString());
        value.addProperty("serverTime", now);
        value.addProperty("revision", 0);
        value.addProperty("catalogRevision", 0);
        value.addProperty("perksRevision", 1);
        value.addProperty("active", false);
        value.add("rank", JsonNull.INSTANCE);
        value.add("paidThrough", JsonNull.INSTANCE);
        value.addProperty("cacheUntil", now + 60_000);
        value.add("defaultAuction", terms());
        value.add("auction", terms());
        value.add("lobbySpells", new JsonArray());
        JsonObject streak = new JsonObject();
        streak.add("startedAt", JsonNull.INSTANCE);
        streak.addProperty("completedMonths", 0);
        value.add("streak", streak);
        value.addProperty("defaultMaxHomes", 1);
        value.addProperty("maxHomes", 1);
        value.addProperty("customNameColors", false);
        value.add("nameColor", JsonNull.INSTANCE);
        value.addProperty("maxSpatialAnchors", 0);
        value.addProperty("spatialAnchorsOffline", false);
        String color = colors.get(player);
        if (color != null) value.addProperty("nameColor", color);
        return value;
    }

    /** The standard auction terms: 10 listings, 3 days, a 5 % fee. */
    private static JsonObject terms() {
        JsonObject terms = new JsonObject();
        terms.addProperty("maxListings", 10);
        terms.addProperty("listingDays", 3);
        terms.addProperty("feeBasisPoints", 500);
        return terms;
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        String token = System.getenv("ARCANA_MEMBERSHIPS_GAME_TOKEN");
        if (token == null || token.isBlank()) throw new IllegalArgumentException("Set ARCANA_MEMBERSHIPS_GAME_TOKEN");
        Store store = new Store(args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8788, token);
        System.out.println("Store on http://127.0.0.1:" + store.port() + " (every player unpaid)");
    }
}
