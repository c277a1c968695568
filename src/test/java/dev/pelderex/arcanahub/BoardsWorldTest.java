/*
 * Tests Area G on a single world server booted in this process as "Survival", with a relative
 * network folder. The tests have no set order and share that server, so each one uses its own
 * player names. TestServer.run drives players and ticks, and its returned output is checked with
 * substring and line-regex matches. The presence test also writes files for other servers into
 * Network.folder() and checks what SeeAll reads back from them.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Area G on a world server: presence, /spec coordinates, eye cap, Ore Sight, Transmutation Table, finishing blow. */
class BoardsWorldTest {
    @BeforeAll
    static void start() throws Exception {
        // The world name "Survival" makes this server's presence file presence-survival.json.
        TestServer.boot("boards-world-here", "role = \"world\"\n[world]\nname = \"Survival\"\n[network]\nfolder = \"net\"\n", 0);
    }

    static ServerPlayer player(String name) {
        // ServerPlayerList.getPlayerByName gives null for a name that is not online.
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    /**
     * String.matches must match the whole line, so each regex has to span the full line.
     */
    static long count(String out, String regex) {
        return out.lines().filter(line -> line.matches(regex)).count();
    }

    @Test
    void coordinatesHiddenFromSpecWatchers() {
        // G9: reduced debug info (event 22) again every 40 ticks while watching, not after.
        TestServer.run("join Sam", "join Tom", "console /rank set Sam mod", "Sam /spec Tom");
        // At one event every 40 ticks, 80 ticks give 2 events; after /spec ends, none arrive.
        assertEquals(2, count(TestServer.run("tick 80"), "-> Sam: entity event: \\d+ 22"));
        TestServer.run("Sam /spec");
        assertEquals(0, count(TestServer.run("tick 80"), "-> Sam: entity event: \\d+ 22"));
    }

    @Test
    void eyeCapHoldsModsAndAdminsAtTwo() {
        // G10 and its rule: Mods and Admins at most 2 eyes; Devs and players are not capped.
        TestServer.run("join Mo", "join Ad", "join Dev", "join Pia",
                "console /rank set Mo mod", "console /rank set Ad admin", "console /rank set Dev dev");
        for (String name : List.of("Mo", "Ad", "Dev", "Pia")) {
            // Three tries each: the capped ranks stop at 2 with a refusal, and the others reach 3.
            String out = TestServer.run(name + " arcana eye", name + " arcana eye", name + " arcana eye");
            boolean capped = name.equals("Mo") || name.equals("Ad");
            assertEquals(capped, out.contains("eye refused: " + name + " holds the most eyes allowed"), name + out);
            assertEquals(capped ? 2 : 3, ArcanaBridge.eyeCounts(TestServer.launcher.server, List.of(player(name).getUUID()))
                    .get(player(name).getUUID()));
        }
    }

    @Test
    void oreSightFindsShownThroughAntiXray() {
        // G11: the real blocks go out, per section of a loaded chunk, before Arcana's payload.
        TestServer.run("join Ola", "setblock 40 30 40 obsidian");
        // Three block positions. (40,30,40) and (41,30,40) both fall in section [40>>4, 30>>4,
        // 40>>4] = [2, 1, 2]. (300,30,300) is in another section, yet only one update line is
        // expected, so it adds none.
        String out = TestServer.run("Ola arcana oresight 40 30 40 41 30 40 300 30 300");
        int blocks = out.indexOf("-> Ola: blocks update: section [2, 1, 2]: ");
        assertTrue(blocks >= 0 && out.contains("40 30 40 obsidian") && out.contains("41 30 40 air"), out);
        // The block update must come before Arcana's found-ore payload.
        assertTrue(blocks < out.indexOf("-> Ola: payload: arcana:ore_sight_found"), out);
        assertEquals(1, count(out, "-> Ola: blocks update.*"), out);
    }

    @Test
    void transmutationTableLocked() {
        // G12: the click is refused with the message; a menu that opens anyway is closed.
        TestServer.run("join Tex", "setblock 40 64 40 alexsmobs:transmutation_table");
        String use = TestServer.run("Tex use 40 64 40");
        // Using the table both shows the action-bar text and cancels the use.
        assertTrue(use.contains("-> Tex: actionbar: The Transmutation Table is disabled on this server.")
                && use.contains("use cancelled, fail"), use);
        String open = TestServer.run("Tex open alexsmobs:transmutation_table");
        assertTrue(open.contains("Closed a Transmutation Table menu opened by Tex") && open.contains("menu closed"), open);
    }

    @Test
    void finishingBlowSparesAllies() {
        // G13: one hit kills a knocked-out player, credited to the attacker; allies and knocked-out attackers hit normally.
        TestServer.run("join Kai", "join Lea", "join Max", "Lea knockout", "Max knockout", "Kai arcana party Max");
        // The hit is reported as refused, yet the knocked-out target dies, with the kill credited
        // to the attacker.
        assertTrue(TestServer.run("Kai attack Lea").contains("attack refused"));
        assertFalse(player("Lea").isAlive());
        assertEquals(player("Kai"), player("Lea").getKillCredit());
        // A party ally who is knocked out takes a normal hit and survives.
        assertTrue(TestServer.run("Kai attack Max").contains("attack hit"));
        assertTrue(player("Max").isAlive());
        // With the attacker knocked out as well, the finishing blow no longer applies.
        TestServer.run("Lea respawn", "Lea knockout", "Kai knockout");
        assertTrue(TestServer.run("Kai attack Lea").contains("attack hit"));
        assertTrue(player("Lea").isAlive());
    }

    @Test
    void presenceSharedAndRead() throws Exception {
        // G6: this server's players, vanished and staff marked; then the other servers' files as read.
        TestServer.run("join Via", "join Rod", "console /rank set Rod mod", "Via vanish", "tick 100");
        String own = Files.readString(Network.folder().resolve("presence-survival.json"));
        assertTrue(own.contains("\"name\":\"Via\"") && own.contains("\"vanished\":true") && own.contains("\"rank\":\"Mod\""), own);
        long now = System.currentTimeMillis();
        // Written 60 s ago, this server's file is too old to list, so "Gus" must not appear.
        Files.writeString(Network.folder().resolve("presence-old.json"), "{\"server\":\"Old\",\"at\":" + (now - 60_000)
                + ",\"players\":[{\"name\":\"Gus\",\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":0}]}");
        Files.writeString(Network.folder().resolve("presence-lobby.json"), "{\"server\":\"Lobby\",\"at\":" + now + ",\"players\":["
                + "{\"name\":\"Vee\",\"dimension\":\"minecraft:the_nether\",\"x\":1,\"y\":2,\"z\":3,\"uuid\":\"" + UUID.randomUUID() + "\",\"vanished\":true},"
                + "{\"name\":\"Uma\",\"dimension\":\"minecraft:overworld\",\"x\":4,\"y\":5,\"z\":6,\"uuid\":\"" + UUID.randomUUID() + "\",\"unlisted\":true},"
                + "{\"name\":\"Noa\",\"dimension\":\"minecraft:overworld\",\"x\":7,\"y\":8,\"z\":9}]}", StandardCharsets.UTF_8);
        String list = TestServer.run("console /seeall list");
        assertTrue(list.contains("-> console: Lobby: 3 players") && list.contains("  Vee (vanished)  The Nether 1, 2, 3"), list);
        // This server's own file is not shown among the others.
        assertFalse(list.contains("Gus") || list.contains("-> console: Survival:"), list);
        assertEquals(List.of(new SeeAll.Server("Lobby", true, 2)), SeeAll.otherServers());
        List<SeeAll.Shared> others = SeeAll.othersForList();
        // The vanished entry is dropped here, while the unlisted one stays with listed() false.
        assertEquals(List.of("Uma", "Noa"), others.stream().map(SeeAll.Shared::name).toList());
        assertFalse(others.get(0).listed());
        // With no uuid in the file, the offline-mode UUID derived from the name is used.
        assertEquals(net.minecraft.core.UUIDUtil.createOfflinePlayerUUID("Noa"), others.get(1).uuid());
    }
}
