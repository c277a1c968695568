/*
 * Starts a hub inside the test JVM and a world server as a separate handle, then checks two things
 * that cross between them. First, an announcement made on the world reaches a player on the hub.
 * Second, a rank set on the world raises the hub player's permission level. The hub is driven
 * through TestServer's static calls and the world through the Remote handle, which is closed after
 * all tests. Each cross-server check polls the hub: 20 ticks and a 50 ms sleep, repeated up to 50
 * times, stopping as soon as the expected result shows.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A3, A8: a hub here and a world in a process of its own, sharing one network folder. */
class NetworkTest {
    /**
     * The world server's handle, shared by both tests and closed once they are done.
     */
    static TestServer.Remote world;

    @BeforeAll
    static void start() throws Exception {
        // Backslashes become forward slashes so a Windows path can sit inside a TOML basic string,
        // where a backslash would start an escape.
        String folder = TestServer.folder("network-shared").toString().replace('\\', '/');
        TestServer.boot("network-hub", "role = \"hub\"\n[network]\nfolder = \"" + folder + "\"\n", 0);
        world = new TestServer.Remote("network-world", "role = \"world\"\n[network]\nfolder = \"" + folder + "\"\n", 0);
        // Setup fails here, with the world's output as the message, if the world never reports it
        // has started.
        assertTrue(world.await("Server started"), world.output());
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
    }

    @Test
    void announcementsReachTheOtherServer() throws Exception {
        TestServer.run("join Nia");
        // The world first echoes the announcement to Rex, and the next assertion waits for that
        // before the hub is polled.
        world.run("join Rex", "op Rex 2", "Rex /announce Hello from the world", "tick 1");
        assertTrue(world.await("-> Rex: system: [Announcement] Hello from the world"), world.output());
        String out = "";
        // Output builds up over up to 50 rounds, so the final assertion sees every line printed
        // while waiting.
        for (int i = 0; i < 50 && !out.contains("Hello from the world"); i++) {
            out += TestServer.run("tick 20");
            Thread.sleep(50);
        }
        assertTrue(out.contains("-> Nia: system: [Announcement] Hello from the world"), out);
    }

    @Test
    void ranksChangedElsewhereArePickedUp() throws Exception {
        // A3: the world writes ranks.json; the hub rereads it within a second of game time.
        TestServer.run("join Kit");
        // Kit is joined on both servers and given the admin rank on the world's console.
        world.run("join Kit", "console /rank set Kit admin");
        assertTrue(world.await("Kit is now"), world.output());
        boolean raised = false;
        for (int i = 0; i < 50 && !raised; i++) {
            TestServer.run("tick 20");
            // StaffTest shows that admin sets op level 2, so this turns true once the hub has
            // picked up the world's change.
            raised = TestServer.launcher.server.getPlayerList().getPlayerByName("Kit").hasPermissions(2);
            Thread.sleep(50);
        }
        assertTrue(raised, TestServer.output());
    }
}
