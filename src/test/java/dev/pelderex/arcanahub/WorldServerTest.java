package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Area A on a world server: welcome, /hub and /lobby, /worlds, logout cleanup. */
class WorldServerTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.boot("world", """
                role = "world"
                [hub]
                host = "127.0.0.1"
                port = 25620
                [world]
                name = "Survival"
                [network]
                folder = "net"
                """, 0);
    }

    @Test
    void welcomeOnAWorld() {
        // A10
        assertTrue(TestServer.run("join Wim").contains(
                "-> Wim: system: Welcome to Survival. Type /hub to go back to the lobby."));
    }

    @Test
    void lobbyTransfersToTheHub() {
        // A6 on a world: /lobby sends the player to the hub's address (/hub, the same command, is tried on the hub in LobbyTest).
        TestServer.run("join Hal");
        String out = TestServer.run("Hal /lobby");
        assertTrue(out.contains("-> Hal: system: Sending you back to the lobby..."), out);
        assertTrue(out.contains("-> Hal: transfer: 127.0.0.1:25620"), out);
        assertTrue(TestServer.run("Hal /worlds").contains(
                "-> Hal: system: Type /hub to go back to the lobby and pick a world there."));
    }

    @Test
    void logoutDropsTheTeleportCountdown() {
        // A13: a countdown started before leaving does not carry over to the next session.
        TestServer.run("join Lou", "join Max", "Lou /tpa Max");
        String accepted = TestServer.run("Max /tpaccept");
        assertTrue(accepted.contains("-> Lou:"), accepted);
        String out = TestServer.run("leave Lou", "join Lou", "tick 260");
        assertFalse(out.contains("-> Lou: system: Teleported"), out);
        assertFalse(out.contains("cancelled"), out);
    }
}
