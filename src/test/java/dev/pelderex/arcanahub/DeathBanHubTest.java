package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

/** D12 after a restart, D25: a world in a process of its own records a death ban; the hub here reads it. */
class DeathBanHubTest {
    static TestServer.Remote world;

    @BeforeAll
    static void start() throws Exception {
        String folder = TestServer.folder("deathban-net").toString().replace('\\', '/');
        // The world writes its bans under [world] name, the hub reads them under [[worlds]] name: the same here.
        TestServer.boot("deathban-hub", "role = \"hub\"\n[network]\nfolder = \"" + folder + "\"\n"
                + "[[worlds]]\nid = \"survival\"\nname = \"Survival\"\nhost = \"127.0.0.1\"\nport = 25612\nstatus = \"127.0.0.1:1\"\n", 0);
        world = new TestServer.Remote("deathban-world", "role = \"world\"\n[world]\nname = \"Survival\"\n[network]\nfolder = \""
                + folder + "\"\n[claims]\nenabled = true\n[hardcore]\nenabled = true\n", 0);
        assertTrue(world.await("Server started"), world.output());
        world.run("join Ann", "join Bob", "Bob move 40 64 40", "Bob /claim", "Bob attack Ann 25", "stop");
        assertTrue(world.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS), world.output());
        world = new TestServer.Remote("deathban-world", null, 0);
        assertTrue(world.await("Server started"), world.output());
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
    }

    @Test
    void claimsAndBansOutliveARestart() throws Exception {
        // The restarted server still knows Bob's name before he joins again.
        world.run("console /claims admin list Bob", "join Bob", "Bob /claims", "join Ann");
        assertTrue(world.await("-> console: Bob has claimed 1 of 64 chunks."), world.output());
        assertTrue(world.await("-> Bob: system: You have claimed 1 of 64 chunks."), world.output());
        assertTrue(world.await("-> Ann: login refused: You died to Bob in Survival."), world.output());
    }

    @Test
    void theHubGreetsAndRefusesTheBannedPlayer() {
        assertTrue(TestServer.run("join Ann").contains("-> Ann: system: You died to Bob in Survival."));
        // Ann picks the world in the hub's menu.
        int from = TestServer.output().length();
        TestServer.launcher.server.getPlayerList().getPlayerByName("Ann").connection
                .handleCustomPayload(new ServerboundCustomPayloadPacket(new HubPackets.Join("survival")));
        String out = TestServer.output().substring(from);
        assertTrue(out.contains("-> Ann: system: You died to Bob in Survival."), out);
        assertFalse(out.contains("-> Ann: transfer:"), out);
    }
}
