package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterAuctionPackets;
import dev.pelderex.arcanahub.supporter.SupporterEntitlement;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Area E through the screen: a world server in client mode, its local player Ann at the house, Bob a plain player. */
@Tag("client")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuctionClientTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.client = "Ann";
        TestServer.boot("auction-client", "role = \"world\"\n[world]\nname = \"Survival\"\n", 0);
        TestServer.run("join Bob", "give Ann compass 5", "Ann arcana insight 5000", "Bob arcana insight 999950", "give Bob bucket 16", "tick 1");
    }

    @AfterAll
    static void stop() {
        TestServer.run("stop");
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    /** Console lines 300 ms apart (the house paces each player's actions 250 ms apart); returns what they printed. */
    static String slowly(String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            Thread.sleep(300);
            out.append(TestServer.run(line));
        }
        return out.toString();
    }

    /** Bob's game (he has no screen here) lists a bucket or buys, through the packet listener. */
    static void bob(String op, long id, int insight) throws InterruptedException {
        Thread.sleep(300);
        boolean list = op.equals("list");
        player("Bob").connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new AuctionPackets.Request(
                op, 0, 0, 7, "", id, list ? 0 : -1, list ? "minecraft:bucket" : "", list ? 1 : 0, insight, "", 0)));
    }

    /** Ticks until the screen shows the text, for at most 10 s; returns the screen. */
    static String until(String text) throws InterruptedException {
        String screen = "";
        for (int i = 0; i < 40 && !screen.contains(text); i++) {
            Thread.sleep(250);
            screen = TestServer.run("tick 1", "screen");
        }
        has(screen, text);
        return screen;
    }

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in " + out);
    }

    @Test
    @Order(1)
    void openAndList() throws Exception {
        // E1, E14: /auction opens the screen (a game without the mod is told to update).
        has(TestServer.run("join Val vanilla", "Val /auction", "Ann /auction", "screen"),
                "-> Val: system: The auction house needs Arcana Hub 1.2.1 or newer in your game: update the modpack.",
                "[screen] Auction House", "[screen]   5,000 Insight", "[screen]   Nothing is for sale right now.",
                "widget: Pick[Browse]\n[screen]   widget: Pick[My listings 0/10]\n[screen]   widget: Pick[Sell]\n[screen]   widget: Pick[Collect]");
        // E3: pick the compasses, sell 3; a price beyond the cap is refused with the code's message, before anything is sent.
        String out = TestServer.run("click Sell", "click #1", "click Amount", "key backspace", "type 3", "click Insight price",
                "type 2000000", "click List it", "screen");
        has(out, "[screen]   You have 5.", "[screen]   Set a price of 1 to 1,000,000 Insight.");
        assertFalse(out.contains("<- Ann:"), out);
        TestServer.run("click Insight price");
        for (int i = 0; i < 5; i++) TestServer.run("key backspace");
        has(TestServer.run("screen", "click List it", "screen"), "[screen]   You get 19 (5% fee)",
                "<- Ann: payload to server: arcana_hub:auction_request Request[op=list, tab=1, page=0, size=7, search=, id=0, slot=0, "
                        + "expected=minecraft:compass, count=3, insight=20, priceItem=, priceCount=0]",
                "[screen]   Listed 3 Compass for 20 Insight.", "widget: Pick[My listings 1/10]");
    }

    @Test
    @Order(2)
    void browseSearchAndPages() throws Exception {
        // E2: eight more listings make two pages of seven; the search finds by name; a vanished seller reads as away.
        for (int i = 0; i < 8; i++) bob("list", 0, 100);
        String screen = TestServer.run("click Browse", "click Reload", "screen");
        has(screen, "[screen]   Page 1 / 2", "[screen]   Bob  ·  2d 23h left");
        assertTrue(screen.split("widget: Pick\\[Buy\\]", -1).length == 8, screen);
        TestServer.run("click >");
        has(until("Page 2 / 2"), "[screen]   3 Compass", "widget: Pick[Yours] (inactive)");
        TestServer.run("click Search listings", "type COMPASS", "key enter");
        assertFalse(until("Page 1 / 1").contains("Bucket"));
        TestServer.run("Bob vanish", "click Search listings");
        for (int i = 0; i < 7; i++) TestServer.run("key backspace");
        TestServer.run("click Search");
        until("[screen]   Bob (away)  ·  2d 23h left");
        TestServer.run("Bob vanish off");
    }

    @Test
    @Order(3)
    void buyFromAnOnlineSeller() throws Exception {
        // E5: two clicks buy; the seller is paid less the fee up to the Insight cap, the rest is held until he logs in.
        has(slowly("click Buy", "screen", "click Confirm", "screen", "Bob arcana show"), "widget: Pick[Confirm]", "[screen]   Bought Bucket.",
                "[screen]   4,900 Insight", "-> Bob: system: Ann bought your Bucket: +95 Insight (after the auction fee).", "insight 1000000,");
        has(TestServer.run("Bob arcana insight 0", "leave Bob", "join Bob"), "-> Bob: system: Auction house: +45 Insight (/auction).");
    }

    @Test
    @Order(4)
    void collectTakeDownAndSales() throws Exception {
        // E6: bought with a full inventory, the items wait in Collect; Claim takes one entry, Claim all the rest.
        for (int i = 0; i < 36; i++) player("Ann").getInventory().items.set(i, new ItemStack(Items.GOLDEN_SHOVEL));
        has(slowly("click Buy", "click Confirm", "click Buy", "click Confirm", "Ann toss", "click Collect (2)", "screen", "click Claim",
                        "screen", "click Claim all", "screen"), "Bought Bucket: no room for all of it, so 1 waits in Collect.",
                "[screen]   Bought from Bob  ·  <1m ago", "[screen]   Took 1 Bucket.", "[screen]   Took everything (1 items).",
                "[screen]   Nothing waits for you.");
        player("Ann").getInventory().clearContent();
        // E4: Ann takes her compasses back from My listings; E7: staff take Bob's listing down from Browse.
        has(slowly("click My listings 1/10", "click Take down", "op Ann 2", "click Browse", "click Reload", "click Remove", "click Sure?"),
                "notice=Taken down: 3 Compass is back in your inventory.", "notice=Taken down: Bucket went back to Bob's Collect tab.",
                "-> Bob: system: Staff took down your Bucket: it waits in your Collect tab (/auction).");
        // Ann lists them again and Bob buys: her Sales tab shows the sale.
        TestServer.run("tick 1", "Bob arcana insight 100", "click Sell", "click #1", "click Insight price", "type 50");
        slowly("click List it");
        int mark = TestServer.output().length();
        bob("buy", Long.parseLong(TestServer.output().replaceAll("(?s).*notice=Listed 3 Compass for 50 Insight.*?entries=\\[Entry\\[id=(\\d+).*", "$1")), 50);
        slowly("tick 1", "click Sales", "screen");
        has(TestServer.output().substring(mark), "-> Ann: system: Bob bought your 3 Compass: +48 Insight (after the auction fee).",
                "[screen]   to Bob  ·  <1m ago", "[screen]   +48 Insight");
    }

    @Test
    @Order(5)
    void supporterTermsRelabelTheScreen() {
        // E15: terms the server sends (25 listings, 7 days, 2.5 %) relabel the tabs of the open Browse tab, then the Sell sheet.
        var terms = new SupporterEntitlement.Auction(25, 7, 250);
        TestServer.run("click Browse");
        PacketDistributor.sendToPlayer(player("Ann"), new SupporterAuctionPackets.Settings(terms, terms, 60_000));
        has(TestServer.run("tick 10", "screen"), "widget: Pick[My listings 0/25]");
        has(TestServer.run("click Sell", "click Insight price", "type 1000", "screen"),
                "[screen]   0/25 up  ·  7 days", "[screen]   You get 975 (2.5% fee)");
    }
}
