/*
 * Runs a hub in the test JVM and a world server as a separate handle, both given the same network
 * folder, and checks staff tools. It covers ranks stored in ranks.json, permission rules per rank,
 * bans and mutes, warnings, kicks and history, and spectating. The hub's mod rank is limited by
 * explicit allow and deny command paths. Bans and ranks made on one server must take effect on the
 * other, so those checks tick and poll. Each test joins its own player names, and the ban test
 * lifts its bans again, so test order does not matter.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Area B on a hub, with a world in a process of its own sharing the network folder. */
class StaffTest {
    static TestServer.Remote world;
    /**
     * The shared folder, also read directly to inspect ranks.json or overwrite it.
     */
    static Path net;

    @BeforeAll
    static void start() throws Exception {
        net = TestServer.folder("staff-shared");
        // One TOML fragment for both servers, with backslashes turned into slashes so a Windows
        // path stays valid inside the quoted string.
        String network = "[network]\nfolder = \"" + net.toString().replace('\\', '/') + "\"\n";
        // mod may run the listed command paths, except kick with a reason, which the deny entry
        // removes.
        TestServer.boot("staff-hub", "role = \"hub\"\n" + network + """
                [ranks.mod]
                allow = ["kick", "ban", "rank.get", "warn", "spec"]
                deny = ["kick.targets.reason"]
                """, 0);
        world = new TestServer.Remote("staff-world", "role = \"world\"\n" + network, 0);
        assertTrue(world.await("Server started"), world.output());
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    /**
     * The op level the server grants the player's profile, which the asserts show comes from the
     * rank: 0 for mod, 2 for admin, 4 for dev.
     */
    static int level(String name) {
        return TestServer.launcher.server.getProfilePermissions(player(name).getGameProfile());
    }

    @Test
    void ranksNamesAndLevels() throws Exception {
        // B1, B4, B18: /rank writes ranks.json; the tag shows in chat and tab; the rank sets the op level.
        String out = TestServer.run("join Ann", "console /rank set Ann MOD", "console /rank set Ann king",
                "console /rank get Ann", "Ann chat hi");
        // "MOD" is accepted as mod, while "king" is refused with the list of valid ranks.
        assertTrue(out.contains("-> console: Ann is now [Mod]"), out);
        assertTrue(out.contains("-> console: Ranks: player, mod, admin, dev."), out);
        assertTrue(out.contains("-> console: Ann: [Mod]"), out);
        assertTrue(out.contains("-> Ann: system: <[Mod] Ann> hi"), out);
        assertEquals("[Mod] Ann", player("Ann").getTabListDisplayName().getString());
        assertEquals(0, level("Ann"));
        String id = player("Ann").getUUID().toString();
        // ranks.json stores players by UUID.
        assertTrue(Files.readString(net.resolve("ranks.json")).contains(id));
        // B5 and rank parsing: a file written elsewhere is reread; ranks are trimmed and lowercased,
        // and unknown ranks, player and bad ids are skipped.
        Files.writeString(net.resolve("ranks.json"), """
                {"players": {"%s": {"rank": " Admin ", "name": "Ann"},
                  "%s": {"rank": "king", "name": "Kong"}, "%s": {"rank": "player", "name": "Pip"},
                  "not-a-uuid": {"rank": "dev", "name": "Nix"}}}""".formatted(id, UUID.randomUUID(), UUID.randomUUID()));
        // 20 ticks give the hub time to notice the rewritten file and reread it.
        out = TestServer.run("tick 20", "console /rank list");
        assertTrue(out.contains("-> console: [Admin] Ann"), out);
        // The unknown rank, the plain player rank and the non-UUID key are all left out of the
        // list.
        assertFalse(out.contains("Kong") || out.contains("Pip") || out.contains("Nix"), out);
        assertEquals(2, level("Ann"));
        TestServer.run("console /rank set Ann dev");
        assertEquals(4, level("Ann"));
        assertEquals("[Dev] Ann", player("Ann").getTabListDisplayName().getString());
    }

    @Test
    void eachRankRunsWhatItsRulesGive() throws Exception {
        // B2, B3, B6: allow and deny cover a path and what lies under it, by whole names.
        String out = TestServer.run("join Mo", "join Vic", "console /rank set Mo mod",
                "console /rank test mod kick Vic", "console /rank test mod kick Vic why",
                "console /rank test mod banlist", "console /rank test mod rank get Vic",
                "console /rank test mod rank list", "console /rank test admin say hi", "console /rank test mod say hi",
                "Mo /banlist", "Mo /rank get Vic", "console /banlist", "console /rank commands");
        // "kick Vic" falls under the allowed kick path, while adding a reason reaches the denied
        // kick.targets.reason.
        assertTrue(out.contains("-> console: [Mod] can run /kick Vic"), out);
        assertTrue(out.contains("-> console: [Mod] cannot run /kick Vic why"), out);
        // "ban" does not cover "banlist", because paths are matched by whole names and not by
        // prefix.
        assertTrue(out.contains("-> console: [Mod] cannot run /banlist"), out);
        assertTrue(out.contains("-> console: [Mod] can run /rank get Vic"), out);
        // rank.get allows only that branch, so rank list stays refused.
        assertTrue(out.contains("-> console: [Mod] cannot run /rank list"), out);
        assertTrue(out.contains("-> console: [Admin] can run /say hi"), out);
        assertTrue(out.contains("-> console: [Mod] cannot run /say hi"), out);
        // Mo's rank does not allow /banlist, and the player gets the generic unknown-command
        // reply.
        assertTrue(out.contains("-> Mo: system: Unknown or incomplete command"), out);
        assertTrue(out.contains("-> Mo: system: Vic: player"), out);
        // Vanilla's /banlist is replaced by the network's.
        assertTrue(out.contains("-> console: Nobody is banned."), out);
        // The hub writes out its command paths, one per line, which is where the dotted tempban
        // path appears.
        List<String> paths = Files.readAllLines(TestServer.launcher.dir.resolve("logs/arcana-hub-commands.txt"));
        assertTrue(paths.contains("tempban.targets.duration.reason") && paths.contains("rank  ..."), paths.toString());
    }

    @Test
    void bansHoldOnEveryServerUntilTheyLapse() throws Exception {
        // B7, B8 and duration parsing.
        String out = TestServer.run("join Ned", "console /tempban Ned 5x", "console /tempban Ned 1dx2h", "console /tempban Ned 0m",
                "console /tempban Ned 3651d", "console /tempban Ned 1D12h griefing", "console /banlist players",
                "console /banlist ips");
        // split with limit -1 yields one more piece than there are matches, so 5 pieces means four
        // refusals: 5x, 1dx2h, 0m and 3651d.
        assertEquals(5, out.split("Durations look like 30m, 12h, 7d or 2w", -1).length, out);
        // The capital D in "1D12h" is accepted, and the duration is shown as 1d 12h.
        assertTrue(out.contains("-> console: Console banned Ned for 1d 12h: griefing"), out);
        // Either 11h or 12h left is accepted, depending on how the remaining time is rounded when
        // it is shown.
        assertTrue(out.matches("(?s).*-> console: Ned - 1d 1[12]h left - by Console: griefing\n.*"), out);
        assertTrue(out.contains("-> console: No IP is banned on this server."), out);
        // The world reads the hub's ban from the shared folder: it ticks first, then refuses Ned's
        // login.
        world.run("tick 20", "join Ned");
        assertTrue(world.await("-> Ned: login refused: You are banned from this server."), world.output());
        assertTrue(world.output().contains("Reason: griefing"), world.output());
        TestServer.run("console /pardon Ned");
        world.run("tick 20", "join Ned");
        assertTrue(world.await("[+] Ned joined"), world.output());
        // Ban expiry: a lapsed tempban lets the player in.
        out = TestServer.run("join Pia", "console /tempban Pia 2s", "join Pia");
        assertTrue(out.contains("-> Pia: login refused: You are banned"), out);
        // A 2.1 s sleep takes the 2 s tempban past its end, so the next join succeeds and the list
        // is empty.
        Thread.sleep(2100);
        out = TestServer.run("join Pia", "console /banlist");
        assertTrue(out.contains("[+] Pia joined") && out.contains("-> console: Nobody is banned."), out);
        // B14: a ban given on the world disconnects the player here.
        TestServer.run("join Ola");
        // A ban made on the world must also disconnect Ola's session on the hub, so the hub is
        // polled for it.
        world.run("join Ola", "console /ban Ola cheating");
        assertTrue(world.await("Console banned Ola: cheating"), world.output());
        out = "";
        for (int i = 0; i < 50 && !out.contains("-> Ola: disconnect:"); i++) {
            out += TestServer.run("tick 20");
            Thread.sleep(50);
        }
        // The doubled backslash matches a literal backslash-n, which is how the disconnect reason
        // appears in the output.
        assertTrue(out.contains("-> Ola: disconnect: You are banned from this server.\\n\\nReason: cheating"), out);
        // Lift it again, so the other tests find nobody banned whatever order they run in.
        out = TestServer.run("console /pardon Ola", "console /banlist");
        assertTrue(out.contains("-> console: Nobody is banned."), out);
    }

    @Test
    void mutedPlayersCannotTalk() {
        // B9: chat and the talking commands are refused while muted; other commands are not.
        String out = TestServer.run("join Quin", "join Rae", "console /tempmute Quin 10m spam", "Quin chat hello",
                "Quin /msg Rae psst", "Quin /MSG Rae psst", "Quin /me waves", "Quin /hub");
        // Six pieces means the muted reply appears five times; /MSG in capitals is refused as
        // well.
        assertEquals(6, out.split("-> Quin: system: You are muted for ", -1).length, out);
        assertFalse(out.contains("-> Rae: system: <Quin>") || out.contains("whispers") || out.contains("* Quin"), out);
        // Commands that are not for talking still run: /hub sends the hub menu payload.
        assertTrue(out.contains("-> Quin: payload: arcana_hub:hub_menu"), out);
        out = TestServer.run("console /unmute Quin", "Quin chat back");
        assertTrue(out.contains("-> Quin: system: You can chat again."), out);
        assertTrue(out.contains("-> Rae: system: <Quin> back"), out);
    }

    @Test
    void kickWarnAndHistory() {
        // B10, B11, B12 and the staff line; staff of the same rank cannot be punished.
        String out = TestServer.run("join Sam", "join Tess", "join Uma", "console /rank set Sam mod",
                "console /rank set Uma mod", "Sam /warn Tess stop griefing", "Sam /warn Uma you too", "Sam /kick Tess",
                "console /history Tess");
        // A warning reaches the target four ways: a chat line, a title, a subtitle and a sound.
        assertTrue(out.contains("-> Tess: system: Warning from Sam: stop griefing"), out);
        assertTrue(out.contains("-> Tess: title: Warning"), out);
        assertTrue(out.contains("-> Tess: subtitle: stop griefing"), out);
        assertTrue(out.contains("-> Tess: sound: minecraft:block.note_block.bass"), out);
        // The staff line goes to other staff online, here Uma, who is also mod.
        assertTrue(out.contains("-> Uma: system: [Staff] Sam warned Tess: stop griefing"), out);
        // Sam and Uma share the mod rank, so the warning to Uma is refused and never delivered.
        assertTrue(out.contains("-> Sam: system: Uma is staff of your rank or higher."), out);
        assertFalse(out.contains("Warning from Sam: you too"), out);
        // A kick with no reason uses the default text "No reason given."
        assertTrue(out.contains("-> Tess: disconnect: You were kicked.\\n\\nReason: No reason given."), out);
        assertTrue(out.contains("-> Uma: system: [Staff] Sam kicked Tess: No reason given."), out);
        // Kicks and warnings leave no active punishment, so the history shows only past entries.
        assertTrue(out.contains("-> console: Tess: no active punishment"), out);
        int kick = out.indexOf("kick by Sam: No reason given.  [Lobby]");
        int warn = out.indexOf("warn by Sam: stop griefing  [Lobby]");
        // The kick came after the warning but is listed first, so history runs newest first.
        assertTrue(kick > 0 && warn > kick, out);
    }

    @Test
    void specAndBack() {
        // B13: spectate another player with coordinates hidden, then return where you were.
        TestServer.run("op Vera 2", "join Vera", "join Walt", "Walt move 40 70 40", "Vera move 5 66 5");
        ServerPlayer vera = player("Vera");
        String out = TestServer.run("Vera /spec Walt");
        assertTrue(out.contains("-> Vera: system: Watching Walt. Coordinates are hidden"), out);
        assertTrue(out.matches("(?s).*-> Vera: entity event: \\d+ 22\n.*"), out);
        // Spectating switches Vera to spectator mode and moves her to Walt's x of 40.
        assertEquals(GameType.SPECTATOR, vera.gameMode.getGameModeForPlayer());
        assertEquals(40, vera.getX());
        // The SPEC key in her persistent data keeps what is needed to send her back.
        assertTrue(vera.getPersistentData().contains(Moderation.SPEC));
        out = TestServer.run("Vera /spec");
        assertTrue(out.contains("-> Vera: system: Back where you were."), out);
        assertTrue(out.matches("(?s).*-> Vera: entity event: \\d+ 23\n.*"), out);
        assertEquals(GameType.SURVIVAL, vera.gameMode.getGameModeForPlayer());
        // A second /spec with no target returns her to survival at x = 5 and removes the key.
        assertEquals(5, vera.getX());
        assertFalse(vera.getPersistentData().contains(Moderation.SPEC));
    }
}
