package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dev.arcana.magic.arts.anchor.SpatialAnchor;
import dev.pelderex.arcanahub.supporter.SupporterServer;

/** Area F on a world synced with the store stand-in (Cid paid by this test), and a world whose settings are broken. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SupporterWorldTest {
    static PaidStore store;
    static TestServer.Remote broken;

    @BeforeAll
    static void start() throws Exception {
        Path dir = TestServer.folder("supporter-broken");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/arcana-hub.toml"), "role = \"world\"\n");
        Files.writeString(dir.resolve("config/arcana-store-supporters.json"), "{\"enabled\": true, \"serviceUrl\": ");
        broken = new TestServer.Remote("supporter-broken", null, 0);
        store = new PaidStore();
        store.paid(SupporterHubTest.uuid("Cid"), JsonParser.parseString("{\"maxSpatialAnchors\": 1}").getAsJsonObject());
        TestServer.boot("supporter-world", "role = \"world\"\n", 0, "config/arcana-store-supporters.json",
                "{\"enabled\": true, \"serviceUrl\": \"http://127.0.0.1:" + store.port() + "\"}");
    }

    @AfterAll
    static void stop() throws Exception {
        broken.close();
        store.close();
    }

    static int forced() {
        return SpatialAnchor.TICKETS.forcedChunks(TestServer.launcher.server.overworld()).size();
    }

    @Test
    @Order(1)
    void spatialAnchorLimits() throws Exception {
        // F14: a paid supporter keeps one anchor loaded; a second is refused, as is any for the unpaid.
        TestServer.run("join Cid", "join Dee");
        var cid = TestServer.launcher.server.getPlayerList().getPlayerByName("Cid");
        for (int i = 0; i < 200 && SupporterServer.current(cid).isEmpty(); i++) Thread.sleep(50);
        String out = TestServer.run("Cid arcana anchor", "tick 1", "Cid move 100 64 100", "Cid arcana anchor",
                "Dee arcana anchor");
        assertEquals(9, forced());
        assertTrue(out.contains("-> Cid: actionbar: You can hold one Spatial Anchor across this server's dimensions."), out);
        assertTrue(out.contains("-> Dee: actionbar: Spatial Anchor requires active supporter access on this server."), out);
        // Without offline anchors, the chunks go when Cid leaves.
        TestServer.run("leave Cid", "tick 1");
        assertEquals(0, forced());
    }

    @Test
    @Order(2)
    void storeStopped() throws Exception {
        // F1: with the store gone the server keeps running; a save fails with the code's message.
        store.close();
        TestServer.run("Dee /namecolor reset");
        String out = SupporterHubTest.await("-> Dee: system: Your name color could not be saved. Please try again shortly.");
        assertFalse((out + TestServer.run("tick 20")).contains("Exception"), out);
    }

    @Test
    void brokenSettings() throws Exception {
        // F2: a malformed arcana-store-supporters.json turns sync off with the code's warning, and counts as managed.
        assertTrue(broken.await("Supporter sync is disabled: check the server-only supporter configuration and game credential."),
                broken.output());
        broken.run("join Eve", "Eve arcana anchor");
        assertTrue(broken.await("-> Eve: actionbar: Spatial Anchor requires active supporter access on this server."),
                broken.output());
    }
}
