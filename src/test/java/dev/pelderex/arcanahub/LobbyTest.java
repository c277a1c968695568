package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** Area A on a hub: start, lobby arrival, menu commands, upkeep, protection, rank fix-up, stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LobbyTest {
    static final String SETTINGS = """
            role = "hub"
            [[worlds]]
            id = "survival"
            name = "Survival"
            description = "A plain world"
            host = "127.0.0.1"
            port = 25611
            status = "127.0.0.1:1"
            [network]
            folder = "net"
            """;

    @BeforeAll
    static void start() throws Exception {
        TestServer.boot("lobby", SETTINGS, 0);
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    @Test
    void startsWithEveryMixinAndPayload() {
        // A1, A4: the mod's payloads are registered and the startup report finds its mixins.
        String out = TestServer.output();
        assertTrue(out.contains("[Arcana Hub] Network folder"), out);
        assertFalse(out.contains("a mixin did not apply"), out);
        assertTrue(TestServer.launcher.server instanceof Ranks.Levels);
    }

    @Test
    void arrivingInTheLobby() {
        // A9: adventure mode, spawn, compass, hint, the menu sent closed and opened 30 ticks later.
        String out = TestServer.run("join Ann");
        ServerPlayer ann = player("Ann");
        assertEquals(GameType.ADVENTURE, ann.gameMode.getGameModeForPlayer());
        BlockPos spawn = ann.serverLevel().getSharedSpawnPos();
        assertEquals(spawn.getX() + 0.5, ann.getX());
        assertEquals(Items.COMPASS, ann.getInventory().getItem(4).getItem());
        assertTrue(out.contains("-> Ann: system: Right-click the compass or type /worlds"), out);
        assertTrue(out.contains("-> Ann: payload: arcana_hub:hub_menu Menu[lobby=true, open=false"), out);
        assertFalse(TestServer.run("tick 29").contains("-> Ann: payload: arcana_hub:hub_menu"));
        assertTrue(TestServer.run("tick 1").contains("-> Ann: payload: arcana_hub:hub_menu Menu[lobby=true, open=true"));
    }

    @Test
    void worldsAndHubOpenTheMenu() {
        // A6, A7 on the hub: the menu lists the configured world; a vanilla game gets nothing.
        TestServer.run("join Wes", "join Val vanilla");
        String out = TestServer.run("Wes /worlds");
        assertTrue(out.contains("-> Wes: payload: arcana_hub:hub_menu Menu[lobby=true, open=true, worlds=[Entry[id=survival, "
                + "name=Survival, description=A plain world, online=false"), out);
        // /lobby, the same command under its other name, is tried on a world (WorldServerTest).
        assertTrue(TestServer.run("Wes /hub").contains("-> Wes: payload: arcana_hub:hub_menu"));
        assertFalse(TestServer.run("Val /worlds").contains("-> Val:"));
    }

    @Test
    void lobbyUpkeep() {
        // A11: hunger refilled, the compass given back, a fall into the void back to spawn.
        TestServer.run("join Una");
        ServerPlayer una = player("Una");
        una.getFoodData().setFoodLevel(3);
        una.getInventory().setItem(4, net.minecraft.world.item.ItemStack.EMPTY);
        TestServer.run("Una move 0 -200 0", "tick 20");
        assertEquals(20, una.getFoodData().getFoodLevel());
        assertEquals(Items.COMPASS, una.getInventory().getItem(4).getItem());
        assertEquals(una.serverLevel().getSharedSpawnPos().getY(), (int) una.getY());
    }

    @Test
    void lobbyProtection() {
        // A12: no damage, no hitting or using non-players below level 2, no trampling.
        TestServer.run("join Pat", "join Bea", "op Bea 2");
        assertTrue(TestServer.run("Pat hurt 5").contains("damage refused"));
        assertTrue(TestServer.run("Pat attack item").contains("attack refused"));
        assertTrue(TestServer.run("Pat interact text_display").contains("interaction refused"));
        assertTrue(TestServer.run("Pat attack Bea").contains("attack allowed, no damage"));
        assertTrue(TestServer.run("Bea attack item").contains("attack allowed"));
        assertTrue(TestServer.run("Bea interact text_display").contains("interaction allowed"));
        assertTrue(TestServer.run("Pat trample 2 64 2").contains("trampling refused"));
        assertEquals(20f, player("Pat").getHealth());
    }

    @Test
    void rankChangeFixUp() {
        // A14: a builder who loses level 2 is put back in adventure mode when ranks are applied.
        TestServer.run("op Dora 2", "join Dora");
        ServerPlayer dora = player("Dora");
        assertNotNull(dora);
        assertEquals(GameType.SURVIVAL, dora.gameMode.getGameModeForPlayer());
        TestServer.run("op Dora 0", "console /rank set Dora mod");
        assertEquals(GameType.ADVENTURE, dora.gameMode.getGameModeForPlayer());
    }

    /** The status poller's threads that are alive now. */
    static List<Thread> pollers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("Arcana Hub status")).toList();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopSendsPlayersOffAndEndsTheMod() throws Exception {
        // A5: players are sent off, their files written, the stop events run and the status poller ends.
        assertFalse(pollers().isEmpty(), "the hub polls its worlds' status");
        TestServer.run("join Stan");
        Path file = TestServer.launcher.dir.resolve("world/playerdata/" + player("Stan").getStringUUID() + ".dat");
        assertFalse(Files.exists(file), file + " was there before the stop");
        String out = TestServer.run("stop");
        assertTrue(out.contains("-> Stan: disconnect: multiplayer.disconnect.server_shutdown"), out);
        assertTrue(out.contains("Server stopped"), out);
        assertNull(player("Stan"));
        assertTrue(Files.exists(file), file + " was not written");
        // Interrupted by the stop; a ping under way still ends within its time-out.
        for (Thread poller : pollers()) poller.join(10_000);
        assertTrue(pollers().isEmpty(), "the status poller outlived the stop");
    }
}
