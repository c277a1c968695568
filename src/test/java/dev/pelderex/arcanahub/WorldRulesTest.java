/*
 * Boots one world server in this JVM through TestServer, with claims limited to 2 chunks, hardcore
 * bans of 2 hours and a spawn interval of 4, and seeds a homes file and a death-ban file before
 * the server starts. Each test drives it with console lines and checks the text those lines
 * printed, the data files saved under world/data or the network folder, and the state of player
 * objects. The tests share the one server, so each uses its own player names and its own
 * coordinates, mostly in separate chunks, to keep claims, homes and bans from one test out of
 * another.
 */
package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.arcana.magic.realms.RealmTravel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/** Area D on one world server with claims (2 chunks each) and hardcore on; spawn at 0 0 0, radius 16. */
class WorldRulesTest {
    /**
     * The same text is written back by staffOnlyWorld after its change, so any edit here also sets
     * what that test restores.
     */
    static final String SETTINGS = """
            role = "world"
            [world]
            name = "Survival"
            staffOnly = false
            [network]
            folder = "net"
            [claims]
            enabled = true
            maxChunks = 2
            [hardcore]
            enabled = true
            banHours = 2
            [performance]
            spawnInterval = 4
            """;

    /**
     * A name-based UUID from "OfflinePlayer:" plus the name; the shovel test checks it equals the
     * owner UUID stored for a joined player, so seeded files keyed by it apply to that player when
     * they join.
     */
    static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Builds one home record in the overworld at y 70 with z equal to x; for example, home("home",
     * 100.5) is a spot at 100.5 70 100.5, which the homes test gives ground by placing stone at
     * 100 69 100.
     */
    static String home(String name, double x) {
        return "{\"name\": \"" + name + "\", \"dimension\": \"minecraft:overworld\", \"x\": " + x
                + ", \"y\": 70.0, \"z\": " + x + ", \"yaw\": 0.0, \"pitch\": 0.0}";
    }

    @BeforeAll
    static void start() throws Exception {
        // Hal gets two saved homes, one more than an unpaid allowance of 1, so the second shows as
        // locked. Old's ban has an until of 2, long past, and Cur's has an until far in the
        // future, so deathBans expects Old let in and Cur refused.
        TestServer.boot("world-rules", SETTINGS, 0,
                "world/arcana-hub-homes.json", "{\"homes\": {\"" + id("Hal") + "\": [" + home("home", 100.5) + ", " + home("cave", 110.5) + "]}}",
                "net/deathbans-survival.json", "{\"" + id("Old") + "\": {\"name\": \"Old\", \"at\": 1, \"until\": 2, \"killer\": \"Kai\"}, \""
                        + id("Cur") + "\": {\"name\": \"Cur\", \"at\": 1, \"until\": 99999999999999, \"killer\": \"Kai\"}}");
        // About twenty players join over these tests and most never leave, so the cap is raised to
        // keep later joins from being refused for a full server.
        TestServer.launcher.server.getPlayerList().setMaxPlayers(100);
    }

    /**
     * Returns only the text printed while these lines ran, so an assertion sees that step's output
     * and not an earlier test's.
     */
    static String run(String... lines) {
        return TestServer.run(lines);
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    /**
     * Runs /save-all first so the data file on disk holds the current state, then reads it as
     * compressed NBT and returns its "data" compound.
     */
    static CompoundTag saved(String file) throws Exception {
        run("console /save-all");
        return NbtIo.readCompressed(TestServer.launcher.dir.resolve("world/data/" + file), NbtAccounter.unlimitedHeap()).getCompound("data");
    }

    @Test
    void shovelAndClaimCommands() throws Exception {
        // D1, D2, D3, D12: the shovel claims, inspects and (sneaking) unclaims; the limit; the data file.
        run("setblock 40 63 40 stone", "join Ann", "give Ann golden_shovel", "Ann move 40 64 40");
        // Block 40 lies in chunk 40 >> 4 = 2 on both axes, hence chunk (2, 2).
        assertTrue(run("Ann use 40 63 40").contains("Claimed this chunk (2, 2): 1 of 2."));
        Thread.sleep(350);
        assertTrue(run("Ann use 40 63 40").contains("This chunk (2, 2) is yours: 1 of 2 claimed."));
        Thread.sleep(350);
        assertTrue(run("Ann sneak on", "Ann use 40 63 40").contains("Unclaimed this chunk (2, 2): 0 of 2 claimed."));
        // This claims chunk (2, 2) again and then chunk (3, 2) at x 56; the move to x 72 is chunk
        // (4, 2), which would be a third claim and hits the limit of 2.
        run("Ann sneak off", "Ann /claim", "Ann move 56 64 40", "Ann /claim", "Ann move 72 64 40");
        assertTrue(run("Ann /claim").contains("You have claimed all 2 of your chunks."));
        // Chunk (0, 0) holds the spawn square, so claiming it is refused.
        assertTrue(run("Ann move 0 64 0", "Ann /claim").contains("The spawn area can't be claimed."));
        String list = run("Ann /claims");
        assertTrue(list.contains("You have claimed 2 of 2 chunks.") && list.contains("(chunk 3, 2)"), list);
        var claims = saved("arcana_hub_claims.dat").getList("claims", Tag.TAG_COMPOUND);
        assertEquals(2, claims.size());
        assertEquals(id("Ann"), claims.getCompound(0).getUUID("owner").toString());
        assertTrue(run("Ann /unclaim all").contains("Unclaimed all 2 of your chunks."));
    }

    @Test
    void claimProtectionTrustAndNotices() {
        // D5, D6, D8 and the rule: a stranger is refused, a trusted player, the owner and an admin pass.
        run("join Oli", "Oli move 88 64 88", "Oli /claim", "setblock 88 63 88 stone", "setblock 89 63 88 chest",
                "join Sam", "tick 10", "Sam move 90 64 90");
        // Sam stands in the same chunk (5, 5) as Oli's claim; the ticks let the land notice reach
        // his action bar.
        assertTrue(run("tick 10").contains("-> Sam: actionbar: Oli's land"));
        // Every action here targets chunk (5, 5), including the trample at 86 63 86, so each must
        // come back refused while Sam is a stranger.
        String out = run("Sam break 88 63 88", "Sam place 88 64 89 stone", "Sam use 89 63 88", "Sam trample 86 63 86",
                "Sam attack item", "Sam shoot item", "Sam interact item");
        for (String refused : new String[] {"break refused", "place refused", "use refused", "trampling refused",
                "attack refused", "shot refused", "interaction refused"}) {
            assertTrue(out.contains(refused), refused + " in " + out);
        }
        // A crafting table stays open to him, and the water he holds is not emptied; breaking it stays refused.
        run("setblock 90 63 88 crafting_table", "give Sam water_bucket");
        assertTrue(run("Sam use 90 63 88 up").contains("use allowed, item not used"));
        assertTrue(run("Sam break 90 63 88").contains("break refused"));
        assertTrue(run("Oli /trust Sam").contains("-> Sam: system: Oli trusts you on their land."));
        assertTrue(run("Sam break 88 63 88").contains("broke stone at 88 63 88"));
        run("Oli /untrust Sam");
        assertTrue(run("Sam place 88 64 89 stone").contains("place refused"));
        assertTrue(run("Oli place 88 64 89 stone").contains("placed stone"));
        // Ada is a stranger too, but operator level 2 lets her break the chest.
        assertTrue(run("join Ada", "op Ada 2", "Ada break 89 63 88").contains("broke chest"));
        // 200 >> 4 = 12, a chunk nobody claims, so the notice switches to unclaimed land.
        assertTrue(run("Sam move 200 64 200", "tick 10").contains("-> Sam: actionbar: Unclaimed land"));
    }

    @Test
    void claimedLandIsSparedByBlastsPistonsFluidsFireAndDispensers() {
        // D7, D9, D10, D11 on Pia's chunk (7, 0): x 112..127, z 0..15.
        run("join Pia", "Pia move 120 64 8", "Pia /claim", "setblock 127 63 8 stone", "setblock 128 63 8 stone");
        // The stone at x 127 is inside the claim and the one at x 128 is outside, so only the
        // outside block breaks.
        assertTrue(run("explode 127 63 8 2").contains("explosion broke 1 of 2 blocks"));
        // The piston at x 129 facing west would push the block at x 128 into x 127, inside the
        // claim.
        assertTrue(run("setblock 128 64 9 stone", "piston 129 64 9 west").contains("piston refused"));
        String flow = run("setblock 128 63 10 stone", "setblock 128 64 10 water", "blocktick 128 64 10");
        // Water at x 128, outside the edge, may spread outward to x 129 but not inward to x 127.
        assertTrue(flow.contains("129 64 10 air -> water") && !flow.contains("127 64 10"), flow);
        // A fire on the claim's edge burns the planks outside, not those inside nor the air beside them.
        run("setblock 126 64 13 oak_planks", "setblock 127 64 13 oak_planks", "setblock 127 64 14 fire", "setblock 128 64 14 oak_planks");
        String fire = run("blocktick 127 64 14");
        assertTrue(fire.contains("128 64 14 oak_planks -> air") && !fire.contains("126 64 14") && !fire.contains("127 64 13"), fire);
        // This dispenser faces west from x 128, so it would place water at x 127 inside the claim;
        // the one below faces east from x 126, already inside, and may place at x 127.
        assertTrue(run("setblock 128 64 4 dispenser west", "dispense 128 64 4 water_bucket").contains("dispenser placed nothing"));
        assertTrue(run("setblock 126 64 5 dispenser east", "dispense 126 64 5 water_bucket").contains("dispensed water_bucket at 127 64 5"));
        // A stranger's bucket held toward the claim from outside is not emptied.
        assertTrue(run("join Quin", "give Quin water_bucket", "Quin move 130 64 8", "Quin use 128 63 8 west")
                .contains("use allowed, item not used"));
    }

    @Test
    void claimAdministration() {
        // D4, and /claims admin owner on an unclaimed chunk.
        run("join Ned", "Ned move 168 64 168", "Ned /claim", "join Adm", "op Adm 2", "Adm move 170 64 170");
        // Ned's claim is chunk (10, 10), and Adm at 170 170 stands in that same chunk.
        assertTrue(run("Adm /claims admin owner").contains("This chunk belongs to Ned (" + id("Ned") + ")."));
        assertTrue(run("Adm /claims admin list Ned").contains("Ned has claimed 1 of 2 chunks."));
        assertTrue(run("Adm /claims admin limit Ned 1").contains("Ned may now claim 1 chunks."));
        // Once the limit is lowered to 1, Ned's one claim already fills it, so a claim in chunk
        // (11, 10) at x 184 is refused.
        assertTrue(run("Ned move 184 64 168", "Ned /claim").contains("You have claimed all 1 of your chunks."));
        assertTrue(run("Adm /claims admin unclaim").contains("Took this chunk from Ned."));
        assertTrue(run("Adm /claims admin owner").contains("-> Adm: system: Nobody has claimed this chunk."));
    }

    @Test
    void homesAllowanceNamesAndSafety() throws Exception {
        // D13, D14, D16 with the allowance of 1 an unpaid player has: the saved second home is locked.
        run("setblock 100 69 100 stone", "setblock 120 69 120 stone", "join Hal", "Hal move 120.5 70 120.5");
        assertTrue(run("Hal /homes").contains("Your homes (1 usable, 2 saved; allowance 1): home, cave (locked)"));
        assertTrue(run("Hal /home cave").contains("That home is locked by your current home allowance."));
        assertTrue(run("Hal /sethome cave").contains("You can still remove it with /removehome cave."));
        assertTrue(run("Hal /sethome barn").contains("Your current allowance is 1 home."));
        assertTrue(run("Hal /sethome a.b").contains("Home names are 1 to 16 letters, digits, '_' or '-'."));
        assertTrue(run("Hal /home nope").contains("You have no home named 'nope'. Use /homes or /sethome nope."));
        // No stone was placed under 130 130, so there is no ground to set a home on.
        assertTrue(run("Hal move 130 70 130", "Hal /sethome").contains("There is no ground below that spot."));
        run("Hal move 120.5 70 120.5", "Hal /home", "Hal move 121.5 70 120.5");
        // Moving a whole block during the home warmup cancels the trip on the next tick.
        assertTrue(run("tick 1").contains("Teleporting home 'home' cancelled: you moved."));
        run("Hal /home", "Hal die");
        assertTrue(run("tick 1").contains("cancelled: you died."));
        run("Hal respawn", "Hal move 120.5 70 120.5", "Hal /home");
        // 200 ticks is 10 seconds at 20 ticks a second, enough to finish the warmup; Hal lands on
        // the first home at x 100.5.
        assertTrue(run("tick 200").contains("-> Hal: system: Welcome home."));
        assertEquals(100.5, player("Hal").getX());
        assertTrue(run("setblock 100 70 100 lava", "Hal /home").contains("That spot is in or over lava."));
        assertTrue(run("Hal /removehome cave").contains("Home 'cave' removed."));
        assertTrue(run("Hal /delhome cave").contains("You have no home named 'cave'."));
        // The removal is written through to the homes file at once.
        assertFalse(Files.readString(TestServer.launcher.dir.resolve("world/arcana-hub-homes.json")).contains("cave"));
        // With Arcana, a player in combat is refused first.
        assertTrue(run("join Kit", "Kit attack Hal 1", "Hal /home").contains("-> Hal: system: You are in combat for"));
    }

    @Test
    void teleportRequests() {
        // D15: the Accept/Deny line, a refusal, an accepted trip after 10 s, then the cooldown.
        run("join Tia", "join Tom");
        assertTrue(run("Tia /tpa Tom").contains("-> Tom: system: Tia wants to teleport to you. [Accept] [Deny]"));
        assertTrue(run("Tom /tpdeny").contains("-> Tia: system: Tom turned down your teleport request."));
        run("Tia /tpa Tom", "Tom /tpaccept", "Tom move 300 64 300");
        // Tom moves after accepting, and Tia lands at X 300.0, so the destination is where Tom
        // stands when the trip completes.
        assertTrue(run("tick 200").contains("-> Tom: system: Tia teleported to you."));
        assertEquals(300.0, player("Tia").getX());
        assertTrue(run("Tia /tpa Tom").contains("-> Tia: system: You can use /tpa again in 10m 0s."));
    }

    @Test
    void dimensionGates() throws Exception {
        // D17, D18, D19, the gate record, and the refused locks.
        String list = run("join Gus", "Gus /gates");
        assertTrue(list.contains("The Nether: sealed") && list.contains("The End: sealed") && list.contains("The Overworld: open"), list);
        assertTrue(run("console /gate lock overworld").contains("The overworld can't be sealed."));
        assertTrue(run("console /gate lock end").contains("The End is already sealed."));
        assertTrue(run("Gus goto the_nether 0 64 0").contains("travel refused"));
        assertTrue(run("Gus light 5 64 5").contains("portal refused"));
        // Level 4 lets Gus pass the sealed Nether; dropping to level 0 and leaving makes the
        // rejoin meet the seal as an ordinary player.
        run("op Gus 4", "Gus goto the_nether 0 64 0", "op Gus 0", "leave Gus");
        assertTrue(run("join Gus").contains("The Nether is sealed, so you were brought back to spawn."));
        assertTrue(run("Gus respawn the_nether 0 64 0").contains("The Nether is sealed, so you were brought back to spawn."));
        assertTrue(run("console /gate unlock end").contains("-> Gus: title: The End is open"));
        // After unlocking the End only the Nether remains in the saved shut list.
        var shut = saved("arcana_hub_gates.dat").getList("shut", Tag.TAG_STRING);
        assertEquals(1, shut.size());
        assertEquals("minecraft:the_nether", shut.getString(0));
        assertTrue(run("Gus goto the_end 0 64 0").contains("Gus is in the_end"));
        // Sealing the End while Gus is inside sends him back to overworld spawn.
        assertTrue(run("console /gate lock end").contains("The End is sealed, so you were brought back to spawn."));
        assertEquals(Level.OVERWORLD, player("Gus").level().dimension());
    }

    @Test
    void spawnSquare() {
        // D20, D21, D22: the square of radius 16 around 0 0 0 is kept; operators pass; claims come first.
        run("join Sid", "join Opa", "op Opa 2", "setblock 16 63 -16 stone", "setblock 17 63 0 stone", "setblock -16 63 3 stone");
        // The square covers each coordinate from -16 to 16, so 16 -16 is inside and 17 0 is
        // outside.
        assertTrue(run("Sid break 16 63 -16").contains("Spawn is protected (16 blocks around it)."));
        assertTrue(run("Sid break 17 63 0").contains("broke stone"));
        assertTrue(run("Opa break -16 63 3").contains("broke stone"));
        // The blast at x 16 reaches x 15, inside the square, and x 17, outside; only x 17 breaks.
        // The next blast, caused by operator Opa, breaks the re-placed x 15 stone, the only stone
        // left there.
        assertTrue(run("setblock 15 63 5 stone", "setblock 17 63 5 stone", "explode 16 63 5 2").contains("explosion broke 1 of 2 blocks"));
        assertTrue(run("setblock 15 63 5 stone", "explode 16 63 5 2 Opa").contains("explosion broke 1 of 1 blocks"));
        assertTrue(run("Sid trample 3 63 3").contains("trampling refused"));
        assertTrue(run("Sid trample 30 63 3").contains("trampling allowed"));
        String flow = run("setblock 17 63 8 stone", "setblock 17 64 8 water", "blocktick 17 64 8");
        assertTrue(flow.contains("18 64 8 air -> water") && !flow.contains("16 64 8"), flow);
        // Inside the square, lava touched by water is removed; the same setup at x 30, outside,
        // leaves the lava.
        assertTrue(run("setblock 12 64 5 lava", "setblock 13 64 5 water", "blocktick 12 64 5").contains("12 64 5 lava -> air"));
        String outside = run("setblock 30 64 5 lava", "setblock 31 64 5 water", "blocktick 30 64 5");
        assertFalse(outside.contains("30 64 5 lava -> air"), outside);
        // Facing west from x 17, this dispenser would place water at x 16, inside the square.
        assertTrue(run("setblock 17 64 10 dispenser west", "dispense 17 64 10 water_bucket").contains("dispenser placed nothing"));
    }

    @Test
    void deathBans() throws Exception {
        // D24, D26 and expiry: Old's ban has ended, Cur's has not; a new ban drops the ended one from the file.
        run("join Old");
        assertTrue(player("Old") != null);
        assertTrue(run("join Cur").contains("-> Cur: login refused: You died to Kai in Survival."));
        run("join Vic", "join Kim");
        // 25 damage is more than a full 20 health, so Vic dies to Kim and gets a 2 hour ban.
        assertTrue(run("Kim attack Vic 25").contains("-> Vic: system: You died to Kim. Survival is closed to you for 2 hours."));
        // The respawn sends Vic off this server instead of back into Survival.
        assertTrue(run("Vic respawn").contains("-> Vic: transfer: 127.0.0.1:25565"));
        assertTrue(run("leave Vic", "join Vic").contains("-> Vic: login refused: You died to Kim in Survival."));
        String file = Files.readString(TestServer.launcher.dir.resolve("net/deathbans-survival.json"));
        // Writing Vic's ban rewrites the file, and the ended ban for Old is dropped then, while
        // Cur's stays.
        assertTrue(file.contains(id("Cur")) && !file.contains(id("Old")), file);
        assertTrue(run("Kim /hardcore").contains("Survival is hardcore: die to another player and you may not come back for 2 hours."));
        // Without operator rights the ban list is not shown.
        assertFalse(run("Kim /hardcore bans").contains("death ban(s)"));
        String bans = run("op Kim 2", "Kim /hardcore bans");
        // Two bans remain: Cur's seeded one and Vic's new one.
        assertTrue(bans.contains("2 death ban(s) on Survival:") && bans.contains("Vic, killed by Kim") && !bans.contains("Old,"), bans);
        assertTrue(run("Kim /hardcore unban Vic").contains("Vic may come back to Survival."));
        assertTrue(run("Kim /hardcore unban Vic").contains("Vic has no death ban here."));
        run("join Vic");
        assertTrue(player("Vic") != null);
    }

    @Test
    void staffOnlyWorld() throws Exception {
        // D23: with staffOnly on, only staff and operators get in.
        Path toml = TestServer.launcher.dir.resolve("config/arcana-hub.toml");
        Files.writeString(toml, SETTINGS.replace("staffOnly = false", "staffOnly = true"));
        // Distinct, increasing modification times make each rewrite of the file show a new
        // timestamp, even if two writes fall within one clock step; the ticks give the server time
        // to take the change up.
        Files.setLastModifiedTime(toml, FileTime.fromMillis(1_000_000));
        try {
            run("tick 100");
            assertTrue(run("join Zed").contains("-> Zed: login refused: Survival is not open yet."));
            // Sta is made an operator at level 1 before joining, and that is enough to count as
            // staff here.
            run("op Sta 1", "join Sta");
            assertTrue(player("Sta") != null);
        } finally {
            // Restoring the settings in finally keeps staffOnly off for any test that runs
            // afterwards, even if an assertion above fails.
            Files.writeString(toml, SETTINGS);
            Files.setLastModifiedTime(toml, FileTime.fromMillis(2_000_000));
            run("tick 100");
        }
    }

    @Test
    void heavenExitWaitsForTheLandingChunk() {
        // D27: the first exit is held (slow falling) while the chunk is asked for; Arcana's retry next tick lands.
        assertTrue(TestServer.output().contains("[Arcana Hub] Leaving Heaven waits for the landing chunk"));
        run("join Eve", "Eve arcana heaven", "Eve move 700 100 700");
        // The first leave is held back while the landing chunk loads, so Eve stays in Heaven with
        // slow falling.
        assertFalse(run("Eve arcana heaven leave").contains("You leave Heaven."));
        assertEquals(RealmTravel.HEAVEN, player("Eve").level().dimension());
        assertTrue(player("Eve").hasEffect(MobEffects.SLOW_FALLING));
        assertTrue(run("tick 1").contains("-> Eve: system: You leave Heaven."));
        // Eve moved to x 700 in Heaven, and on the next tick she lands at x 7000.0.
        assertEquals(7000.0, player("Eve").getX());
    }

    @Test
    void naturalSpawningEveryFourTicks() {
        // D28: spawning passes run only on game times divisible by spawnInterval.
        run("join Spa");
        ServerLevel level = TestServer.launcher.server.overworld();
        // Eight single ticks cover two full cycles of the interval of 4.
        for (int i = 0; i < 8; i++) {
            int before = level.getChunkSource().spawnPasses();
            run("tick 1");
            // A pass must happen exactly when the new game time divides by 4; for example, time
            // 1000 adds a pass and 1001 does not.
            assertEquals(level.getGameTime() % 4 == 0, level.getChunkSource().spawnPasses() > before);
        }
    }
}
