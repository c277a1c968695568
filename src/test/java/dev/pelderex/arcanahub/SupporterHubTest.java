package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dev.pelderex.arcanahub.supporter.SupporterServer;
import dev.pelderex.arcanahub.supporter.SupporterStreaks;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Area F on a hub synced with the store stand-in: Ann is paid (set by this test), Bob is not. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SupporterHubTest {
    static PaidStore store;

    @BeforeAll
    static void start() throws Exception {
        store = new PaidStore();
        store.paid(uuid("Ann"), JsonParser.parseString("""
                {"rank": {"id": "mvp", "name": "MVP", "prefix": "[MVP]", "accent": "#FFAA00", "tabPriority": 50},
                 "customNameColors": true, "auction": {"maxListings": 20, "listingDays": 7, "feeBasisPoints": 250},
                 "lobbySpells": [{"id": "arcana:wind_flight", "form": "master"}]}""").getAsJsonObject());
        TestServer.boot("supporter-hub", "role = \"hub\"\n", 0, "config/arcana-store-supporters.json",
                "{\"enabled\": true, \"serviceUrl\": \"http://127.0.0.1:" + store.port() + "\"}");
        TestServer.run("join Ann", "join Bob");
        await("priority=50");
    }

    @AfterAll
    static void stop() {
        store.close();
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    /** Ticks (the store's replies land on the server thread) until the text is printed, for up to 10 s. */
    static String await(String text) throws InterruptedException {
        String out = "";
        for (int i = 0; i < 200 && !out.contains(text); i++) {
            out += TestServer.run("tick 1");
            Thread.sleep(50);
        }
        assertTrue(out.contains(text), text + " in\n" + out);
        return out;
    }

    @Test
    @Order(1)
    void entitlementSync() {
        // F1: fetched at login and cached (the unpaid get the store's standard terms); dropped at logout.
        assertTrue(SupporterServer.current(player("Ann")).orElseThrow().active());
        assertFalse(SupporterServer.current(player("Bob")).orElseThrow().active());
        TestServer.run("join Cal", "leave Cal");
        assertTrue(SupporterServer.current(TestServer.launcher.server, uuid("Cal")).isEmpty());
    }

    @Test
    @Order(2)
    void nameColor() throws Exception {
        // F3: refused for the unpaid and for a non-colour; saved through the store, then a 3 s pause.
        String out = TestServer.run("Bob /namecolor gold", "Ann /namecolor notacolor", "Ann /namecolor #80e0a0",
                "Ann /namecolor reset");
        assertTrue(out.contains("-> Bob: system: Custom name colors require active MVP or higher."), out);
        assertTrue(out.contains("-> Ann: system: Choose a color name such as aqua, a hex color such as #80E0A0, or reset."), out);
        assertTrue(out.contains("-> Ann: system: Wait a few seconds before changing your name color again."), out);
        await("-> Ann: system: Your name color has been saved across the Arcana servers.");
        // F4, F5: the colour goes to the clients, and into the tab and chat names after the rank prefix.
        assertTrue(await("supporter_name_colors Snapshot").contains("color=8446112, leaseMillis="));
        String tab = Component.Serializer.toJson(player("Ann").getTabListDisplayName(), null);
        assertTrue(tab.contains("[MVP] ") && tab.contains("#FFAA00") && tab.contains("#80E0A0"), tab);
        assertTrue(TestServer.run("Ann arcana titles").contains("Ann titles: chat [MVP] Novice Ann | tab Novice Ann"));
    }

    @Test
    @Order(3)
    void tabOrderAndAuctionTerms() {
        // F6, F9: every 20 ticks each client hears the tab priorities, and its own auction terms.
        String out = TestServer.run("tick 20");
        assertTrue(out.contains("supporter_presentation Snapshot[sequence=") && !out.contains("Entry[player=" + uuid("Bob")), out);
        assertTrue(out.contains("Entry[player=" + uuid("Ann") + ", priority=50, leaseMillis="), out);
        assertTrue(out.contains("-> Ann: payload: arcana_hub:supporter_auction Settings[auction=Auction[maxListings=20, "
                + "listingDays=7, feeBasisPoints=250], baseline=Auction[maxListings=10"), out);
        assertTrue(out.contains("-> Bob: payload: arcana_hub:supporter_auction Settings[auction=Auction[maxListings=10"), out);
        assertEquals(1, out.split("-> Ann: payload: arcana_hub:supporter_auction").length - 1, out);
    }

    @Test
    @Order(4)
    void hideRank() throws Exception {
        // F7, F8: only the paid may hide; kept in the world's data; others see "Hidden", Ann her own rank.
        String out = TestServer.run("Bob /hiderank on", "Ann /hiderank", "Bob arcana identify Ann", "Bob arcana scout Ann",
                "Ann arcana identify Ann", "Ann arcana titles");
        assertTrue(out.contains("-> Bob: system: Hiding your magic rank requires active VIP or higher."), out);
        assertTrue(out.contains("-> Ann: system: Your magic rank is hidden in chat, Tab"), out);
        assertTrue(out.contains("-> Bob: system: Ann: Hidden, EP 0") && out.contains("Scouter: Ann, Hidden, EP 0"), out);
        assertTrue(out.contains("-> Ann: system: Ann: Novice, EP 0") && out.contains("chat [MVP] Ann | tab Ann"), out);
        String saved = NbtIo.readCompressed(TestServer.launcher.dir.resolve(
                "world/data/arcana_hub_supporter_rank_preferences.dat"), NbtAccounter.unlimitedHeap()).toString();
        assertTrue(saved.contains("hidden"), saved);
        assertTrue(TestServer.run("Ann /hiderank off").contains("Your magic rank is visible"));
    }

    @Test
    @Order(5)
    void lobbyFlightLoan() {
        // F10, F13: the hub lends Ann Windflight (on her bar) and leases it to her client.
        assertTrue(TestServer.output().contains("-> Ann: payload: arcana_hub:supporter_flight Permission[player=" + uuid("Ann")));
        String out = TestServer.run("Ann arcana show");
        assertTrue(out.contains("spells [arcana:air_dash, arcana:wind_flight], bar [arcana:air_dash, arcana:wind_flight, ,"), out);
        // F11: kept out of progression and out of the saved profile.
        out = TestServer.run("Ann arcana salvage arcana:tome_of_winds", "Ann arcana teach Bob arcana:wind_flight");
        assertEquals(2, out.split("Lobby flight is borrowed").length - 1, out);
        assertFalse(player("Ann").getPersistentData().getCompound("arcana_progression").toString().contains("wind"));
        // F12: kept up without mana and inside anti-magic.
        out = TestServer.run("Ann arcana mana 0", "Ann arcana antimagic", "Ann arcana cast 1", "tick 40", "Ann arcana show");
        assertTrue(out.contains("Casting Wind Flight") && out.contains("passives [arcana:wind_flight]"), out);
    }

    @Test
    @Order(6)
    void streaksOpenedAndClosed() throws Exception {
        // F15: the streak leaderboard is fetched from the start on a thread of its own, which stops with the server.
        Thread streaks = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Arcana-Supporter-Streaks")).findFirst().orElseThrow();
        Field state = SupporterServer.class.getDeclaredField("state");
        Method held = state.getType().getDeclaredMethod("streaks");
        state.setAccessible(true);
        held.setAccessible(true);
        assertTrue(((SupporterStreaks) held.invoke(state.get(null))).current().isPresent());
        TestServer.run("leave Ann", "stop");
        streaks.join(5000);
        assertFalse(streaks.isAlive());
        // F11: what was saved of Ann when she left (the stop drained the saves) holds no lent flight.
        String saved = NbtIo.readCompressed(TestServer.launcher.dir.resolve("world/playerdata/" + uuid("Ann") + ".dat"),
                NbtAccounter.unlimitedHeap()).toString();
        assertTrue(saved.contains("arcana_progression") && !saved.contains("wind"), saved);
    }
}
