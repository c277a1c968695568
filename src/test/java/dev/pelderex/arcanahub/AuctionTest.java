package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.pelderex.arcanahub.auction.AuctionHouse;
import dev.pelderex.arcanahub.auction.AuctionPackets;
import dev.pelderex.arcanahub.auction.AuctionRules;
import dev.pelderex.arcanahub.supporter.SupporterBenefits;
import dev.pelderex.arcanahub.supporter.SupporterServer;


import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Area E on a world server beside the store stand-in: the players' games send the auction requests
 * through the packet listener (as the screen does), staff use /auctionadmin, the house outlives a restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuctionTest {
    static PaidStore store;
    static Path world;

    @BeforeAll
    static void start() throws Exception {
        store = new PaidStore();
        // Dee has paid: 2 listings, 1 day, a 2.5 % fee.
        store.paid(UUID.nameUUIDFromBytes("OfflinePlayer:Dee".getBytes(StandardCharsets.UTF_8)), com.google.gson.JsonParser.parseString(
                "{\"auction\":{\"maxListings\":2,\"listingDays\":1,\"feeBasisPoints\":250}}").getAsJsonObject());
        world = TestServer.boot("auction", "role = \"world\"\n[world]\nname = \"Survival\"\n", 0, "config/arcana-store-supporters.json",
                "{\"enabled\": true, \"serviceUrl\": \"http://127.0.0.1:" + store.port() + "\"}").dir.resolve("world");
    }

    @AfterAll
    static void stop() {
        store.close();
    }

    /** The house's clock moves on (it paces each player's actions 250 ms apart; listings last days). */
    static void later(long ms) throws ReflectiveOperationException {
        var shift = AuctionHouse.class.getDeclaredField("clockShift");
        shift.setAccessible(true);
        shift.setLong(null, shift.getLong(null) + ms);
    }

    /** NAME's game sends this request a second later, through the packet listener; returns what that printed. */
    static String send(String name, String op, long id, int slot, String item, int count, int insight, String priceItem,
            int priceCount) throws ReflectiveOperationException {
        later(1000);
        int start = TestServer.output().length();
        TestServer.launcher.server.getPlayerList().getPlayerByName(name).connection.handleCustomPayload(new ServerboundCustomPayloadPacket(
                new AuctionPackets.Request(op, 0, 0, 7, "", id, slot, item, count, insight, priceItem, priceCount)));
        return TestServer.output().substring(start);
    }

    static String list(String name, int count, int insight) throws ReflectiveOperationException {
        return send(name, "list", 0, 0, "minecraft:compass", count, insight, "", 0);
    }

    static String buy(String name, long id, int insight) throws ReflectiveOperationException {
        return send(name, "buy", id, -1, "", 0, insight, "", 0);
    }

    /** The new listing's id, from the My listings view that answers a list. */
    static long listed(String out) {
        Matcher m = Pattern.compile("notice=Listed .*?entries=\\[Entry\\[id=(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Long.parseLong(m.group(1));
    }

    static void has(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), part + " in " + out);
    }

    @Test
    @Order(1)
    void listBuyAndPayTheSellerAtLogin() throws Exception {
        // E3, E5, E11, E12: Bob lists and leaves; Cid buys; Bob is paid less the 5 % fee at his next login; the log.
        TestServer.run("join Bob", "join Cid", "give Bob compass 5", "Cid arcana insight 1000");
        String out = list("Bob", 3, 200);
        has(out, "notice=Listed 3 Compass for 200 Insight., error=false");
        long id = listed(out);
        has(buy("Bob", id, 200), "notice=That is your own listing., error=true");
        TestServer.run("leave Bob");
        has(buy("Cid", id, 200), "notice=Bought 3 Compass., error=false");
        has(TestServer.run("join Bob"), "-> Bob: system: Auction house: 1 item sold while you were away, +190 Insight (/auction).");
        try (var files = Files.list(world.resolve("arcana-hub/auction"))) {
            String log = Files.readString(files.filter(f -> f.getFileName().toString().matches("log-\\d{4}-\\d{2}\\.jsonl")).findFirst().orElseThrow());
            assertEquals("list buy credit", String.join(" ", Pattern.compile("\"op\":\"(\\w+)\"").matcher(log).results().map(r -> r.group(1)).toList()));
            has(log, "\"insight\":200,\"fee\":10,\"received\":190,\"priceItem\":\"\",\"priceCount\":0,\"sellerAway\":true");
        }
    }

    @Test
    @Order(2)
    void supporterListingTerms() throws Exception {
        // E13: the store's terms for Dee (paid) and the standard ones for Eve (unpaid): cap, days and fee.
        TestServer.run("join Dee", "join Eve", "give Dee compass 5", "give Eve compass 5", "Cid arcana insight 5000");
        // Dee's terms come with her entitlement from the store (F9 checks what her game is told).
        ServerPlayer dee = TestServer.launcher.server.getPlayerList().getPlayerByName("Dee");
        for (int i = 0; i < 100 && SupporterServer.current(dee).isEmpty(); i++) {
            Thread.sleep(50);
            TestServer.run("tick 1");
        }
        assertTrue(SupporterServer.current(dee).isPresent(), "Dee's entitlement never arrived");
        long first = listed(list("Dee", 1, 1000));
        long second = listed(list("Dee", 1, 1000)); // the only listing left at the save
        has(list("Dee", 1, 1000), "notice=You already have 2 listings up., error=true");
        long eve = listed(list("Eve", 1, 1000));
        has(buy("Cid", first, 1000) + buy("Cid", eve, 1000), "-> Dee: system: Cid bought your Compass: +975 Insight (after the auction fee).",
                "-> Eve: system: Cid bought your Compass: +950 Insight (after the auction fee).");
        // Dee's listing runs 1 day, and the saved house keeps her fee with it.
        TestServer.run("console /save-all");
        CompoundTag kept = NbtIo.readCompressed(world.resolve("data/arcana_hub_auction.dat"), NbtAccounter.unlimitedHeap())
                .getCompound("data").getList("listings", 10).getCompound(0);
        assertEquals(second, kept.getLong("id"));
        assertEquals(86_400_000L, kept.getLong("expires") - kept.getLong("created"));
        assertEquals(250, kept.getInt("supporterFeeBasisPoints"));
    }

    @Test
    @Order(3)
    void staffCommands() throws Exception {
        // E8: listings, info, remove, removeall (any case) and stats.
        TestServer.run("join Fay", "give Fay compass 6");
        long a = listed(list("Fay", 2, 50));
        long b = listed(list("Fay", 2, 60));
        has(TestServer.run("console /auctionadmin listings Fay"),
                "Listings of Fay:\n #" + a + " 2 Compass for 50 Insight [take down]\n #" + b + " 2 Compass for 60 Insight [take down]");
        has(TestServer.run("console /auctionadmin remove " + a, "console /auctionadmin removeall fay", "console /auctionadmin removeall Fay",
                        "console /auctionadmin stats"),
                "Listing " + a + " taken down; its item waits in Fay's Collect tab.",
                "-> Fay: system: Staff took down your 2 Compass: it waits in your Collect tab (/auction).",
                "Took down 1 listing of fay; the items wait in their Collect tab.", "Fay has nothing listed.",
                "-> console: Auction house: {listings=1, waiting=2,");
    }

    @Test
    @Order(4)
    void blacklist() throws Exception {
        // E9: adding takes down what sells the item or asks for it; it can no longer be listed.
        TestServer.run("join Gus", "give Gus compass 4", "Gus select 1", "give Gus bucket 4");
        has(send("Gus", "list", 0, 1, "minecraft:bucket", 1, 10, "", 0), "notice=Listed Bucket for 10 Insight.");
        has(send("Gus", "list", 0, 0, "minecraft:compass", 2, 0, "minecraft:bucket", 2), "notice=Listed 2 Compass for 2 Bucket.");
        has(TestServer.run("console /auctionadmin blacklist add minecraft:bucket", "console /auctionadmin blacklist list"),
                "minecraft:bucket is blacklisted: 2 listings were taken down and returned to the sellers.", "Blacklisted (1): minecraft:bucket");
        has(send("Gus", "list", 0, 1, "minecraft:bucket", 1, 10, "", 0), "notice=Bucket has been taken off the auction house by staff.");
        has(TestServer.run("console /auctionadmin blacklist remove bucket", "console /auctionadmin blacklist remove bucket"),
                "minecraft:bucket can be sold at the auction house again.", "minecraft:bucket is not blacklisted.");
    }

    @Test
    @Order(5)
    void expiry() throws Exception {
        // E10: after 3 days the sweep (every 100 ticks) returns it; one bought late runs out on the spot.
        TestServer.run("join Ivy", "give Ivy compass 4");
        list("Ivy", 2, 10);
        later(259_199_000L);
        long b = listed(list("Ivy", 2, 10));
        has(TestServer.run("tick 100"), "-> Ivy: system: Your 2 Compass did not sell in 3 days: it waits in your Collect tab (/auction).");
        later(259_200_000L);
        has(buy("Cid", b, 10), "notice=That listing just ran out., error=true", "-> Ivy: system: Your 2 Compass did not sell");
    }

    @Test
    @Order(6)
    void rules() throws Exception {
        // AuctionRules on the way in: what can never be sold or asked for, the slot and the count; the pace; a changed price.
        TestServer.run("join Kit", "give Kit compass 5", "Kit select 1", "give Kit arcana:eye");
        has(send("Kit", "list", 0, 1, "arcana:eye", 1, 10, "", 0), "notice=Eyes can never be sold.");
        has(send("Kit", "list", 0, 0, "minecraft:bucket", 5, 10, "", 0), "notice=That slot changed: choose the item again.");
        has(send("Kit", "list", 0, 0, "minecraft:compass", 6, 10, "", 0), "notice=Choose how many to sell (1 to 5).");
        for (String[] r : new String[][] {{"minecraft:potion", "1", "Nobody holds that item plain"}, {"minecraft:bucket", "2305",
                "Ask for 1 to 2304 items."}, {"arcana:soul_prism", "1", "Soul Prisms can never be traded."}}) {
            has(send("Kit", "list", 0, 0, "minecraft:compass", 1, 0, r[0], Integer.parseInt(r[1])), "notice=" + r[2]);
        }
        ItemStack compass = TestServer.launcher.server.getPlayerList().getPlayerByName("Kit").getInventory().items.get(0);
        CompoundTag tag = new CompoundTag();
        tag.put("contents", (CompoundTag) new ItemStack(Items.COMPASS).save(RegistryAccess.EMPTY));
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        has(list("Kit", 1, 10), "notice=Empty it first: it holds items.");
        tag.putString("contents", "x".repeat(AuctionRules.MAX_ITEM_BYTES));
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        has(list("Kit", 1, 10), "notice=That item carries too much data to list.");
        compass.remove(DataComponents.CUSTOM_DATA);
        long id = listed(list("Kit", 1, 10));
        later(-1000); // no time passes before the next action
        has(send("Kit", "cancel", id, -1, "", 0, 0, "", 0), "notice=Slow down a little., error=true");
        has(buy("Cid", id, 9), "notice=That listing changed: reload and look again., error=true");
        // The fee rounds down and cannot overflow.
        assertEquals(190, AuctionRules.received(199));
        assertEquals(Long.MAX_VALUE, SupporterBenefits.fee(Long.MAX_VALUE, 10_000));
    }

    @Test
    @Order(7)
    void packetLimits() {
        // The decoders bound the request's strings and the view's entries.
        var bytes = Unpooled.buffer();
        new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY).writeUtf("x".repeat(17));
        assertThrows(RuntimeException.class, () -> AuctionPackets.Request.CODEC.decode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY)));
        bytes.clear();
        AuctionPackets.View.CODEC.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY), view(List.of()));
        bytes.setByte(bytes.writerIndex() - 3, 9); // the entry count
        assertThrows(IllegalArgumentException.class, () -> AuctionPackets.View.CODEC.decode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.EMPTY)));
    }

    static AuctionPackets.View view(List<AuctionPackets.Entry> entries) {
        return new AuctionPackets.View(false, 0, 0, 1, "", 0, 0, 0, "", false, entries, false, List.of());
    }

    @Test
    @Order(8)
    void savedAndBackAfterARestart() throws Exception {
        // E11, E12: a logout saves the house; after a restart its listings and held Insight are back.
        TestServer.run("join Jay", "give Jay compass 3");
        long id = listed(list("Jay", 3, 100));
        TestServer.run("leave Jay");
        has(NbtIo.readCompressed(world.resolve("data/arcana_hub_auction.dat"), NbtAccounter.unlimitedHeap()).toString(), "Jay");
        has(buy("Cid", id, 100), "notice=Bought 3 Compass.");
        String stats = TestServer.run("console /auctionadmin stats");
        TestServer.run("stop");
        try (TestServer.Remote again = new TestServer.Remote("auction", null, 0)) {
            again.run("console /auctionadmin stats", "join Jay", "console /auctionadmin listings Kit");
            assertTrue(again.await("Listings of Kit"), again.output());
            has(again.output(), stats.substring(stats.indexOf("Auction house:")).trim(), "Listings of Kit:\n #",
                    "-> Jay: system: Auction house: 1 item sold while you were away, +95 Insight (/auction).");
        }
    }
}
