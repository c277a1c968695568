/*
 * Checks the supporter rules through their public entry points: SupporterCodec decoding of a store
 * body that body() builds from one accepted template plus an edit, SupporterJson's strict parser
 * and field readers, the SupporterEntitlements cache driven by a fake nanosecond clock and a fixed
 * wall clock, SupporterNameColors parsing, and the FlightPermissionLease and
 * SupporterPriorityCache bookkeeping. Each refused case changes one field of an otherwise accepted
 * body, so a failure points at that one rule. The cache test is ordered: every step relies on the
 * clock and the cached state that the steps before it left.
 */
package dev.pelderex.arcanahub.supporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The rules area F rests on: the store body's decoding and limits, the caches, the colour parsing. */
class SupporterRulesTest {
    /**
     * Every body names this player by default, and decode is given it back as the expected owner.
     */
    static final UUID PLAYER = UUID.fromString("797bad90-405a-3b0c-bc6e-c386fcab7958");
    /**
     * Fixed wall-clock time in milliseconds: the template sets serverTime to it and cacheUntil to
     * 60_000 later, a 60 s lease.
     */
    static final long NOW = 1_700_000_000_000L;

    /** A paid entitlement as the store sends it, after the edit. */
    static byte[] body(Consumer<JsonObject> edit) {
        // The template is accepted as it stands, and each edit below breaks one rule at a time; %s
        // and %d take the player and the two times.
        JsonObject value = JsonParser.parseString("""
                {"schemaVersion": 1, "playerUuid": "%s", "serverTime": %d, "revision": 3, "catalogRevision": 1,
                 "perksRevision": 2, "active": true, "paidThrough": null, "cacheUntil": %d,
                 "rank": {"id": "mvp", "name": "MVP", "prefix": "", "accent": "#ffaa00", "tabPriority": 100000},
                 "defaultAuction": {"maxListings": 10, "listingDays": 3, "feeBasisPoints": 500},
                 "auction": {"maxListings": 200, "listingDays": 30, "feeBasisPoints": 0},
                 "lobbySpells": [], "streak": {"startedAt": null, "completedMonths": 2}, "defaultMaxHomes": 1,
                 "maxHomes": 5, "customNameColors": true, "nameColor": "#80e0a0", "maxSpatialAnchors": 1,
                 "spatialAnchorsOffline": false}""".formatted(PLAYER, NOW, NOW + 60_000)).getAsJsonObject();
        // The edit changes the parsed tree before it is serialized, so adding an existing property
        // overwrites it, and add(name, null) stores a JSON null.
        edit.accept(value);
        return value.toString().getBytes();
    }

    static void refused(Consumer<JsonObject> edit) {
        // The message supplier rebuilds the body only on failure, so an edit must give the same
        // result when run twice.
        assertThrows(IOException.class, () -> SupporterCodec.decode(body(edit), PLAYER, NOW), () -> new String(body(edit)));
    }

    @Test
    void entitlementDecodingAndLimits() throws Exception {
        // Accepted 30_000 ms after serverTime, and the colour comes back upper-cased, "#80e0a0"
        // becoming "#80E0A0".
        assertEquals("#80E0A0", SupporterCodec.decode(body(v -> {}), PLAYER, NOW + 30_000).nameColor());
        // A body that names PLAYER is refused when decode is told to expect another player.
        assertThrows(IOException.class, () -> SupporterCodec.decode(body(v -> {}), UUID.randomUUID(), NOW));
        // A local clock 30_001 ms behind serverTime is refused.
        assertThrows(IOException.class, () -> SupporterCodec.decode(body(v -> {}), PLAYER, NOW - 30_001));
        // Upper-case UUID text names the same player but is still refused.
        refused(v -> v.addProperty("playerUuid", PLAYER.toString().toUpperCase()));
        // One millisecond past the template's 60 s lease is refused.
        refused(v -> v.addProperty("cacheUntil", NOW + 60_001));
        // perksRevision 0 is refused where the template's 2 passes.
        refused(v -> v.addProperty("perksRevision", 0));
        // An unknown top-level key is refused.
        refused(v -> v.addProperty("extra", 1));
        // A three-digit hex accent is refused, while the six-digit form in the template passes.
        refused(v -> v.getAsJsonObject("rank").addProperty("accent", "#fa0"));
        // 100_001 is refused while the template's 100_000 passes.
        refused(v -> v.getAsJsonObject("rank").addProperty("tabPriority", 100_001));
        // A JSON null in place of a required object is refused.
        refused(v -> v.add("defaultAuction", null));
        // An 8200-character rank name is refused.
        refused(v -> v.getAsJsonObject("rank").addProperty("name", "x".repeat(8200)));
        // Both the null reference and the all-zero UUID count as invalid.
        assertFalse(SupporterCodec.validUuid(null) || SupporterCodec.validUuid(new UUID(0, 0)));
    }

    @Test
    void jsonStrictness() throws Exception {
        // 2.0 is read as the whole number 2 within the range 0 to 9; the second argument of parse
        // is a byte limit.
        assertEquals(2, SupporterJson.number(SupporterJson.parse("{\"n\": 2.0}".getBytes(), 64), "n", 0, 9));
        // Builds an object of 21 keys, "k" plus "k0" to "k19", to go past the key limit.
        StringBuilder many = new StringBuilder("{\"k\": 1");
        for (int i = 0; i < 20; i++) many.append(", \"k").append(i).append("\": 1");
        // Each of these is refused: a duplicate key, trailing content, a top-level array, single
        // quotes, NaN, eight levels of nesting (the object plus seven arrays), a trailing comma,
        // 21 keys and a 17-element array.
        for (String bad : new String[] {"{\"a\": 1, \"a\": 1}", "{\"a\": 1} {}", "[1]", "{'a': 1}", "{\"a\": NaN}",
                "{\"a\": [[[[[[[1]]]]]]]}", "{\"a\": 1,}", many + "}", "{\"a\": [" + "1, ".repeat(16) + "1]}"}) {
            assertThrows(IOException.class, () -> SupporterJson.parse(bad.getBytes(), 4096), bad);
        }
        // The body is 8 bytes against a limit of 7.
        assertThrows(IOException.class, () -> SupporterJson.parse("{\"a\": 1}".getBytes(), 7));
        // 0xC3 opens a two-byte UTF-8 sequence but is followed by a quote, so the bytes are
        // malformed and parsing throws.
        assertThrows(IOException.class, () -> SupporterJson.parse(new byte[] {'{', '"', (byte) 0xC3, '"', ':', '1', '}'}, 64));
        // This parses; the refusals below come from the field readers.
        JsonObject value = SupporterJson.parse("{\"n\": 2.5, \"s\": \"a<b\", \"b\": \" \"}".getBytes(), 64);
        // 2.5 is not a whole number.
        assertThrows(IOException.class, () -> SupporterJson.number(value, "n", 0, 9));
        // Text containing '<' is refused.
        assertThrows(IOException.class, () -> SupporterJson.text(value, "s", 9, false));
        // Text that is a single space is refused.
        assertThrows(IOException.class, () -> SupporterJson.text(value, "b", 9, false));
    }

    @Test
    void entitlementCacheAcceptance() throws Exception {
        // Monotonic clock in nanoseconds; the wall clock stays at NOW throughout.
        AtomicLong clock = new AtomicLong();
        AtomicReference<byte[]> next = new AtomicReference<>(body(v -> v.addProperty("cacheUntil", NOW + 20_000)));
        // The fetcher ignores the player and returns whatever body next holds, so each step sets
        // next before its request.
        SupporterEntitlements cache = new SupporterEntitlements(player -> next.get(), clock::get, () -> NOW);
        // The nil UUID is turned away without a fetch.
        assertFalse(cache.request(new UUID(0, 0)));
        // Held for its lease (cacheUntil - serverTime) from the request; asked again only after 10 s.
        assertTrue(cache.request(PLAYER) && !cache.request(PLAYER));
        // The fetch completes off the test thread, so the result is polled for.
        assertEquals(3, await(cache, PLAYER).revision());
        // 20_000 ms is cacheUntil (NOW + 20_000) minus serverTime (NOW), with neither clock moved
        // yet.
        assertEquals(20_000, cache.remainingLeaseMillis(PLAYER));
        // 5 s after the first request is still too soon to ask again.
        clock.set(5_000_000_000L);
        assertFalse(cache.request(PLAYER));
        // An older revision is refused; so are other default terms under the same perks revision.
        clock.set(10_000_000_000L);
        // At 10 s a request is allowed, but its body carries revision 2, below the cached 3.
        next.set(body(v -> v.addProperty("revision", 2)));
        assertTrue(cache.request(PLAYER));
        UUID second = UUID.randomUUID();
        // Same perks revision 2 as the cached default terms, but maxListings 11 instead of 10.
        Consumer<JsonObject> otherTerms = v -> {
            v.addProperty("playerUuid", second.toString());
            v.getAsJsonObject("defaultAuction").addProperty("maxListings", 11);
        };
        next.set(body(otherTerms));
        assertTrue(cache.request(second));
        // Both fetches run in the background, and the pause lets them finish before their refusal
        // is checked.
        Thread.sleep(300);
        // The revision-2 body did not replace revision 3.
        assertEquals(3, cache.current(PLAYER).orElseThrow().revision());
        assertTrue(cache.current(second).isEmpty());
        // A lapsed lease holds nothing; a higher perks revision replaces the default terms.
        clock.set(20_000_000_000L);
        assertTrue(cache.current(PLAYER).isEmpty());
        // perksRevision 3 beats the cached 2, so these terms are accepted and become the shared
        // defaults.
        next.set(body(otherTerms.andThen(v -> v.addProperty("perksRevision", 3))));
        // The second player was last asked at 10 s, so 10 s have passed and a new request is
        // allowed.
        assertTrue(cache.request(second));
        assertEquals(11, await(cache, second).defaultAuction().maxListings());
        assertEquals(11, cache.defaultAuction().orElseThrow().maxListings());
        // After close, requests are refused and cached entries are gone.
        cache.close();
        assertFalse(cache.request(PLAYER) || cache.current(second).isPresent());
    }

    static SupporterEntitlement await(SupporterEntitlements cache, UUID player) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, then throws NoSuchElementException if the
        // entry is still absent.
        for (int i = 0; i < 100 && cache.current(player).isEmpty(); i++) Thread.sleep(20);
        return cache.current(player).orElseThrow();
    }

    @Test
    void colourParsing() {
        // RESET gives null rather than a colour.
        assertNull(SupporterNameColors.parse("RESET"));
        // A named colour maps to its upper-case hex.
        assertEquals("#FFAA00", SupporterNameColors.parse("gold"));
        // A name that is not a colour and a five-digit hex both throw.
        for (String bad : new String[] {"bold", "#80E0A"}) {
            assertThrows(IllegalArgumentException.class, () -> SupporterNameColors.parse(bad), bad);
        }
    }

    @Test
    void leaseAndPriorityCaches() {
        Object connection = new Object();
        Object next = new Object();
        UUID other = UUID.randomUUID();
        FlightPermissionLease lease = new FlightPermissionLease();
        // Refused: a third argument that differs from the second, and a grant with a duration of
        // 0.
        assertFalse(lease.accept(connection, PLAYER, other, 1, true, 2500, 0) || lease.accept(connection, PLAYER, PLAYER, 1, true, 0, 0));
        assertTrue(lease.accept(connection, PLAYER, PLAYER, 5, true, 2500, 0));
        // A revocation carrying the same sequence 5 is refused, so the grant stands.
        assertFalse(lease.accept(connection, PLAYER, PLAYER, 5, false, 0, 1));
        // Granted with last argument 0 for 2500 ms, the lease is active at 2_499_999_999 ns and
        // over at 2_500_000_000, so its end is exclusive.
        assertTrue(lease.active(connection, PLAYER, 2_499_999_999L));
        // A lease is bound to the connection object it was accepted on.
        assertFalse(lease.active(connection, PLAYER, 2_500_000_000L) || lease.active(next, PLAYER, 1));
        // A new connection numbers afresh; a revocation ends the lease.
        assertTrue(lease.accept(next, PLAYER, PLAYER, 1, true, 100, 0) && lease.accept(next, PLAYER, PLAYER, 2, false, 0, 1));
        // The revocation with sequence 2 ended the grant on next.
        assertFalse(lease.active(next, PLAYER, 2));

        AtomicLong clock = new AtomicLong();
        SupporterPriorityCache priorities = new SupporterPriorityCache(clock::get);
        // A batch naming one player twice throws.
        assertThrows(IllegalArgumentException.class, () -> priorities.receive(1, List.of(
                new SupporterPriorityCache.Entry(PLAYER, 1, 1), new SupporterPriorityCache.Entry(PLAYER, 2, 1))));
        // Batch 3 gives other priority 50, with 1000 as its last value.
        assertTrue(priorities.receive(3, List.of(new SupporterPriorityCache.Entry(other, 50, 1000))));
        // A second batch also numbered 3 is refused.
        assertFalse(priorities.receive(3, List.of()));
        clock.set(1_000_000_000L);
        priorities.expire();
        // At 1_000_000_000 ns, that is 1000 ms, expire has dropped the entry and its priority
        // reads 0.
        assertEquals(0, priorities.priority(other));
    }
}
