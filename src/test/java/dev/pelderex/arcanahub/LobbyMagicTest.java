package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.UUID;

import com.google.gson.JsonParser;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.WildShapeDisguises;


import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Area H's lobby magic on a hub (H5-H11): free Air Dash, Silent Invocation, the seal, lent flight, items, race state. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LobbyMagicTest {
    static final String SEALED = "actionbar: Magic is sealed in the lobby, apart from its enabled movement spells. Pick a world to cast.";
    static PaidStore store;

    @BeforeAll
    static void start() throws Exception {
        store = new PaidStore();
        TestServer.boot("lobby-magic", "role = \"hub\"\n[network]\nfolder = \"net\"\n", 0,
                "config/arcana-store-supporters.json", "{\"enabled\": true, \"serviceUrl\": \"http://127.0.0.1:" + store.port() + "\"}");
    }

    @AfterAll
    static void stop() {
        store.close();
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    static MagicProfile profile(String name) {
        return MagicServer.INSTANCE.profile(player(name));
    }

    @Test
    void airDashOnEveryBarFreeAndWithoutRank() {
        // H5: all hooks are in; a Novice gets Air Dash on the bar and casts it (an Adept spell) for no mana.
        assertTrue(TestServer.output().contains("Lobby magic: Air Dash open, Silent Invocation kept on"));
        String out = TestServer.run("join Ann", "Ann arcana cast 0");
        assertEquals("arcana:air_dash", profile("Ann").slots[0]);
        assertTrue(out.contains("-> Ann: actionbar: Casting Air Dash"), out);
        assertEquals(ManaPool.MAX, ManaPool.mana(player("Ann")));
        // The slot rule: a slot holding Air Dash casts, but never with a wand in hand.
        out = TestServer.run("tick 40", "Ann arcana slot 2 arcana:air_dash", "Ann arcana wand", "Ann arcana cast 2");
        assertFalse(out.contains("Casting"), out);
        // The upkeep puts Air Dash back on a bar that lost it.
        TestServer.run("Ann arcana slot 0", "Ann arcana slot 2", "tick 100");
        assertEquals("arcana:air_dash", profile("Ann").slots[0]);
    }

    @Test
    void silentInvocationKeptOnEvenForStaff() {
        // H6: enabled at arrival; its toggle is dropped, before the staff exemption.
        TestServer.run("join Sue");
        assertTrue(profile("Sue").enabledSkills.contains("arcana:silent_invocation"));
        String out = TestServer.run("op Sue 4", "Sue arcana request SKILL_TOGGLE arcana:silent_invocation");
        assertTrue(out.contains("-> Sue: actionbar: Silent Invocation stays on in the lobby."), out);
        assertTrue(profile("Sue").enabledSkills.contains("arcana:silent_invocation"));
    }

    @Test
    void everyOtherSpellSealedButForStaff() {
        // H8, the harmless mistake: a sealed spell cast from the bar is refused with the code's message.
        String out = TestServer.run("join Cid", "Cid arcana learn arcana:fireball", "Cid arcana slot 1 arcana:fireball",
                "Cid arcana cast 1");
        assertTrue(out.contains("-> Cid: " + SEALED), out);
        // H7: chants and controls are dropped at the packet (the message at most once in 3 s); H8: abilities refused.
        out = TestServer.run("Cid arcana chant arcana:fireball", "Cid arcana shape wolf", "Cid arcana ability arcana:fireball");
        assertFalse(out.contains(SEALED) || out.contains("Casting"), out);
        assertNull(WildShapeDisguises.name(player("Cid")));
        assertTrue(out.contains("-> Cid: actionbar: Magic is sealed in the lobby; only Air Dash works here."), out);
        assertTrue(TestServer.run("join Dee", "Dee arcana shape wolf").contains("-> Dee: " + SEALED));
        // Staff (permission level 4) are exempt from all three.
        out = TestServer.run("op Cid 4", "Cid arcana cast 1", "tick 10", "Cid arcana chant arcana:fireball",
                "Cid arcana shape wolf", "Cid arcana ability arcana:spatial_anchor");
        assertEquals(2, out.split("Casting Fireball", -1).length - 1, out);
        assertEquals("wolf", WildShapeDisguises.name(player("Cid")));
        assertTrue(out.contains("ability started"), out);
    }

    @Test
    void lentFlightReleasedOnLeaveAndItsBookRefused() throws Exception {
        // H9: a supporter is lent Wind Flight; its tome is refused; leaving ends and takes back the loan.
        UUID fay = UUID.nameUUIDFromBytes("OfflinePlayer:Fay".getBytes(StandardCharsets.UTF_8));
        store.paid(fay, JsonParser.parseString("{\"lobbySpells\": [{\"id\": \"arcana:wind_flight\", \"form\": \"master\"}]}")
                .getAsJsonObject());
        TestServer.run("join Fay");
        MagicProfile profile = profile("Fay");
        for (int i = 0; i < 200 && !profile.spells.contains("arcana:wind_flight"); i++) {
            TestServer.run("tick 1");
            Thread.sleep(50);
        }
        String out = TestServer.run("Fay arcana read arcana:tome_of_winds",
                "Fay arcana cast " + Arrays.asList(profile.slots).indexOf("arcana:wind_flight"));
        assertTrue(out.contains("-> Fay: actionbar: Lobby flight is borrowed. Study, upgrade or teach this spell in a survival world."), out);
        assertTrue(out.contains("-> Fay: actionbar: Casting Wind Flight"), out);
        TestServer.run("leave Fay");
        assertFalse(profile.spells.contains("arcana:wind_flight") || profile.passives.contains("arcana:wind_flight"));
    }

    @Test
    void arcanaItemsRefusedOnUseButForStaff() {
        // H10: in the air and on a block (away from spawn protection); staff may use them.
        String out = TestServer.run("join Gus", "give Gus arcana:wand", "Gus use", "Gus use 100 64 100");
        assertTrue(out.contains("-> Gus: " + SEALED), out);
        assertEquals(2, out.split("use cancelled", -1).length - 1, out);
        out = TestServer.run("op Gus 4", "Gus use", "Gus use 100 64 100");
        assertEquals(2, out.split("use allowed", -1).length - 1, out);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void raceStateHeldBackInTheHub() throws Exception {
        // H11 (last: it turns the hub off): other Arcana payloads go out, the race state does not; off the hub it does.
        String out = TestServer.run("join Hal", "Hal arcana oresight 1 2 3");
        assertTrue(out.contains("-> Hal: payload: arcana:ore_sight_found"), out);
        assertFalse(out.contains("race_state"), out);
        var settings = HubConfig.file();
        Files.writeString(settings, "role = \"off\"\n");
        Files.setLastModifiedTime(settings, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        out = TestServer.run("tick 100", "join Ivy");
        assertTrue(out.contains("-> Ivy: payload: arcana:race_state"), out);
    }
}
