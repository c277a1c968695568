/*
 * Tests run in the fixed @Order sequence and share state: one hub booted in this process, and a
 * second world server in its own process started through TestServer.Remote, both given the same
 * network folder. The world writes its standings and presence as JSON files into that folder, and
 * the hub reads them for its commands, text displays and leader figure. Players who join in early
 * tests are still online later, and the board settings written during the first test hold for the
 * rest, so the tests cannot run alone or reordered.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import dev.arcana.magic.eyes.EyeOversight;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.entity.EntityTypeTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Area G on a hub, with a world "Survival World #2" in a process of its own sharing the network folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardsHubTest {
    /**
     * Every config writes this path with backslashes turned into forward slashes, because a
     * backslash inside a TOML basic string starts an escape.
     */
    static Path net;
    /**
     * Kept for every test, since the world must keep running between shares; only stop() closes
     * it.
     */
    static TestServer.Remote world;

    @BeforeAll
    static void start() throws Exception {
        net = TestServer.folder("boards-net");
        // The hub starts with no board sections, so the first test can see the "no leaderboard"
        // reply before any board exists.
        TestServer.boot("boards-hub", settings(""), 0);
        world = new TestServer.Remote("boards-world", "role = \"world\"\n[world]\nname = \"Survival World #2\"\n"
                + "[network]\nfolder = \"" + net.toString().replace('\\', '/') + "\"\n", 0);
        // Waits for the world's start line before any test runs, and puts the world's output in
        // the failure message.
        assertTrue(world.await("Server started"), world.output());
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
    }

    /**
     * Board sections are appended raw after the network table, so the argument must be whole TOML
     * tables or empty.
     */
    static String settings(String boards) {
        return "role = \"hub\"\n[network]\nfolder = \"" + net.toString().replace('\\', '/') + "\"\n" + boards;
    }

    @Test
    @Order(1)
    void mistakesBeforeTheBoardsAreSet() throws Exception {
        TestServer.run("join Ann");
        assertTrue(TestServer.run("Ann /leaderboard").contains("-> Ann: system: There is no leaderboard here."));
        // The board worlds are set while the hub runs; the team board names the world in another spelling.
        Path file = TestServer.launcher.dir.resolve("config/arcana-hub.toml");
        // The team board names the world by its file slug, not its display name, and the reply
        // below echoes that same spelling.
        Files.writeString(file, settings("[leaderboard]\nworld = \"Survival World #2\"\nx = 100.0\ny = 0.0\nz = 0.0\n"
                + "[teamboard]\nworld = \"survival-world-2\"\nx = 100.0\ny = 0.0\nz = 400.0\n"));
        // Sets the file time 5000 ms after now, so it is surely later than the time the file had
        // at boot; the 100 ticks then let the hub answer with the new boards.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        TestServer.run("tick 100");
        // The world has not shared yet, so the team board has no file to read.
        assertTrue(TestServer.run("Ann /teamleaderboard").contains(
                "-> Ann: system: No standings from survival-world-2 yet. They are shared every five minutes."));
    }

    @Test
    @Order(2)
    void theWorldSharesItsStandings() throws Exception {
        // G1: EP, Insight, eyes and teams at the world's first share; Eve (Admin) stays off, ties go by name.
        world.run("join Bob", "join abe", "join Cal", "join Eve", "console /rank set Eve admin",
                "Bob arcana ep 900", "abe arcana ep 500", "Cal arcana ep 500", "Eve arcana ep 5000",
                "Bob arcana insight 40", "Cal arcana eye", "Bob arcana team Reds", "Cal arcana team Reds",
                "Eve arcana team Reds", "tick 1200", "tick wait:300", "tick on");
        // The admin also set EP, but only three are ranked and the strongest is the 900-EP player.
        assertTrue(world.await("Boards shared: 3 players ranked; strongest Bob; most eyes Cal"), world.output());
        JsonObject data = JsonParser.parseString(Files.readString(net.resolve("leaderboard-survival-world-2.json")))
                .getAsJsonObject();
        // The tie at 500 EP puts "abe" before "Cal". By code point 'a' (97) comes after 'C' (67),
        // so the order is by name ignoring case.
        assertEquals("[\"Bob\",\"abe\",\"Cal\"]", data.getAsJsonArray("top").asList().stream()
                .map(e -> e.getAsJsonObject().get("name")).toList().toString().replace(", ", ","));
        assertEquals(4, data.get("ranked").getAsInt());
        // The team score is 900 + 500 = 1,400 from the two non-admin members; the admin's 5000 EP
        // is left out, although the team line below still counts three members.
        assertEquals(1400, data.getAsJsonArray("teams").get(0).getAsJsonObject().get("score").getAsInt());
        // G4, G5 on the hub.
        String out = TestServer.run("Ann /leaderboard", "Ann /insightleaderboard", "Ann /teamleaderboard");
        // Replies are captured with line breaks written as the two characters backslash and n,
        // which is why the Java literal has "\\n".
        assertTrue(out.contains("Strongest in Survival World #2 ✦\\n 1. Bob  900 EP\\n 2. abe  500 EP\\n 3. Cal  500 EP\\n"
                + "You're not ranked in Survival World #2 yet: play there to earn EP."), out);
        assertTrue(out.contains("Most Insight in Survival World #2 ✦\\n 1. Bob  40 Insight"), out);
        assertTrue(out.contains("Top Teams in survival-world-2 ✦\\n 1. [REDS] Reds  1,400 EP  3 members, led by Bob"), out);
    }

    @Test
    @Order(3)
    void boardTextAndLeaderFigure() {
        // G2, G3: the leader's skin comes from his visit to the hub; the figure stands on the floor at the spot.
        TestServer.run("join Bob", "setblock 100 -1 0 stone");
        // The stone at y -1 gives a floor, so the figure stands at y 0.0, centred on block (100,
        // 0) at 100.5 and 0.5.
        assertTrue(TestServer.run("tick 200").contains("The ep board's figure: Bob standing at (100.5, 0.0, 0.5)"));
        var texts = TestServer.launcher.server.overworld().getEntities(EntityTypeTest.forClass(Display.TextDisplay.class),
                d -> d.getTags().contains("arcana_hub_ep_board_text"));
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).getText().getString().contains("Strongest ✦\nin Survival World #2\nBob\n900 EP"));
        // The text display sits 2.1 above the board's y of 0.
        assertEquals(2.1, texts.get(0).getY(), 1e-9);
        // Shown within 64 blocks, kept up to 72, hidden beyond; the tab entry goes after 100 ticks.
        String shown = "-> Bob: bundle: [tab [ADD_PLAYER]: The Strongest; add entity";
        // The moves are absolute x positions with the board at x 100. At 60 blocks it is shown; at
        // 70 it is kept; at 80 it is removed; back at 70 it is not sent again; at 60 it is sent
        // again.
        assertTrue(TestServer.run("Bob move 40 0 0", "tick 10").contains(shown));
        assertTrue(TestServer.run("tick 100").contains("-> Bob: tab remove:"));
        assertFalse(TestServer.run("Bob move 30 0 0", "tick 10").contains("-> Bob: remove entities"));
        assertTrue(TestServer.run("Bob move 20 0 0", "tick 10").contains("-> Bob: remove entities"));
        assertFalse(TestServer.run("Bob move 30 0 0", "tick 10").contains(shown));
        assertTrue(TestServer.run("Bob move 40 0 0", "tick 10").contains(shown));
        // Sent again after a respawn, a dimension change and a new login.
        assertTrue(TestServer.run("Bob respawn overworld 45 0 0", "tick 10").contains(shown));
        // Unlocking the gate lets the player reach the nether, where the overworld board must not
        // be sent.
        assertFalse(TestServer.run("console /gate unlock nether", "Bob goto the_nether 45 0 0", "tick 10").contains(shown));
        assertTrue(TestServer.run("Bob goto overworld 45 0 0", "tick 10").contains(shown));
        String again = TestServer.run("leave Bob", "join Bob", "Bob move 45 0 0", "tick 10");
        // After a new login, the figure's team is sent again together with the board.
        assertTrue(again.contains("-> Bob: team add: arcana_hub_figures") && again.contains(shown), again);
    }

    @Test
    @Order(4)
    void presenceAndAllSeeing() throws Exception {
        // G6: both servers share their players; G7, G8: /seeall for level 2, with the world's players listed.
        TestServer.run("tick 100");
        // The hub's own presence file is named for "Lobby".
        assertTrue(Files.readString(net.resolve("presence-lobby.json")).contains("\"name\":\"Ann\""));
        assertTrue(Files.readString(net.resolve("presence-survival-world-2.json")).contains("\"rank\":\"Admin\""));
        // Without a permission level the command is hidden and reads as unknown.
        assertTrue(TestServer.run("Ann /seeall").contains("-> Ann: system: Unknown or incomplete command"));
        TestServer.run("op Ann 2");
        String on = TestServer.run("Ann /seeall");
        assertTrue(on.contains("-> Ann: system: All-Seeing on: every player in your dimension is marked."), on);
        // While All-Seeing is on, the player's UUID is held in EyeOversight.WATCHING; turning it
        // off empties that set.
        assertTrue(EyeOversight.WATCHING.contains(TestServer.launcher.server.getPlayerList().getPlayerByName("Ann").getUUID()));
        assertTrue(TestServer.run("Ann /seeall").contains("-> Ann: system: All-Seeing off."));
        assertTrue(EyeOversight.WATCHING.isEmpty());
        String list = TestServer.run("Ann /seeall list");
        assertTrue(list.contains("-> Ann: system: All-Seeing: 2 players on Lobby"), list);
        // All four world players are listed, the admin with rank and dimension.
        assertTrue(list.contains("-> Ann: system: Survival World #2: 4 players") && list.contains("-> Ann: system:   Eve [Admin]  The Overworld"), list);
    }
}
