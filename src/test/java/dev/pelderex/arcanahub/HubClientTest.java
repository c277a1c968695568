package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Area C: a hub in client mode (its local player Ann is the stand-in client) beside a world in a
 * process of its own, one world down and one for staff.
 */
@Tag("client")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubClientTest {
    static TestServer.Remote world;
    static int hubPort;
    static int worldPort;
    static Path net;

    @BeforeAll
    static void start() throws Exception {
        int[] ports = freePorts(3);
        hubPort = ports[0];
        worldPort = ports[1];
        int down = ports[2];
        net = TestServer.folder("hubclient-net");
        String folder = net.toString().replace('\\', '/');
        world = new TestServer.Remote("hubclient-world", "role = \"world\"\n[network]\nfolder = \"" + folder
                + "\"\n[world]\nname = \"Survival\"\n", worldPort);
        assertTrue(world.await("Server started"), world.output());
        world.run("join Rex", "tick on");
        TestServer.client = "Ann";
        TestServer.boot("hubclient-hub", """
                role = "hub"
                [network]
                folder = "%s"
                [modlock]
                enabled = true
                clientMods = ["jei"]
                [leaderboard]
                world = "Survival"
                [[worlds]]
                id = "survival"
                name = "Survival"
                description = "Survival with friends."
                host = "127.0.0.1"
                port = 25601
                status = "127.0.0.1:%d"
                [[worlds]]
                id = "creative"
                name = "Creative"
                host = "127.0.0.1"
                status = "127.0.0.1:%d"
                [[worlds]]
                id = "review"
                name = "Review"
                host = "127.0.0.1"
                status = "127.0.0.1:%d"
                staff = true
                """.formatted(folder, worldPort, down, down), hubPort);
    }

    @AfterAll
    static void stop() throws Exception {
        world.close();
        TestServer.run("stop");
    }

    static int freePort() throws Exception {
        return freePorts(1)[0];
    }

    /** Distinct free ports: every socket stays open until all the ports are read, so none repeats. */
    static int[] freePorts(int count) throws Exception {
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            int[] ports = new int[count];
            for (int i = 0; i < count; i++) {
                sockets.add(new ServerSocket(0));
                ports[i] = sockets.get(i).getLocalPort();
            }
            return ports;
        } finally {
            for (ServerSocket socket : sockets) socket.close();
        }
    }

    /** Runs the line (with a pause) until the text shows, for at most 20 s; returns what it printed. */
    static String until(String line, String text) throws InterruptedException {
        String out = "";
        for (int i = 0; i < 80 && !out.contains(text); i++) {
            out += TestServer.run(line);
            Thread.sleep(250);
        }
        assertTrue(out.contains(text), out);
        return out;
    }

    static ServerPlayer player(String name) {
        return TestServer.launcher.server.getPlayerList().getPlayerByName(name);
    }

    @Test
    @Order(1)
    void menuOpensOnArrivalAndJoinTransfers() throws Exception {
        // C9 and A9's hint: the join line names the hub.
        assertTrue(TestServer.output().contains("-> Ann: system: [+] Ann joined Hub"), TestServer.output());
        // C1, C4, C5: the menu opens after the delay; the open screen refreshes until the world's ping is seen.
        until("tick 40", "Entry[id=survival, name=Survival, description=Survival with friends., online=true, players=1, max=20]");
        String screen = TestServer.run("screen");
        assertTrue(screen.contains("[screen] Choose a World"), screen);
        assertTrue(screen.contains("[screen]   Survival with friends.\n[screen]   1 / 20 player"), screen);
        assertTrue(screen.contains("widget: HubButton[Join]\n[screen]   widget: HubButton[Offline] (inactive)"), screen);
        assertFalse(screen.contains("Review"), screen);
        // C2, C10, C8: Join goes through its codec to the server, which transfers; the leave line names the world.
        String out = TestServer.run("click Join");
        assertTrue(out.contains("<- Ann: payload to server: arcana_hub:hub_join Join[id=survival]"), out);
        assertTrue(out.contains("-> Ann: system: Sending you to Survival..."), out);
        assertTrue(out.contains("-> Ann: transfer: 127.0.0.1:25601"), out);
        assertTrue(out.contains("-> console: [-] Ann left to Survival"), out);
        assertTrue(TestServer.run("connect").contains("[+] Ann joined Hub"));
    }

    @Test
    @Order(2)
    void refusedJoinsAndVanillaGames() {
        PacketDistributor.sendToServer(new HubPackets.Join("creative"));
        String out = TestServer.run("tick 1");
        assertTrue(out.contains("-> Ann: system: Creative is not up right now. Try again in a moment."), out);
        assertTrue(out.contains("arcana_hub:hub_menu Menu[lobby=true, open=false"), out);
        // A staff world picked by a non-staff player: no reply at all.
        PacketDistributor.sendToServer(new HubPackets.Join("review"));
        out = TestServer.run("tick 1");
        assertTrue(out.contains("Join[id=review]") && !out.contains("-> Ann: system:") && !out.contains("transfer"), out);
        // A game without the mod's channels gets no menu, and a plain leave says "disconnected".
        out = TestServer.run("join Vic vanilla", "Vic /worlds", "leave Vic");
        assertFalse(out.contains("-> Vic: payload: arcana_hub:hub_menu"), out);
        assertTrue(out.contains("-> console: [-] Vic disconnected"), out);
    }

    @Test
    @Order(3)
    void lobbyCompass() {
        // C15: given on arrival in the hotbar's middle, kept on toss, opens the menu on use.
        String out = TestServer.run("Ann select 4", "Ann toss");
        assertTrue(out.contains("Ann holds 1 Choose a World") && out.contains("toss refused"), out);
        assertEquals("Choose a World", player("Ann").getInventory().getItem(4).getHoverName().getString());
        out = TestServer.run("Ann use", "screen", "close", "screen");
        assertTrue(out.contains("arcana_hub:hub_menu Menu[lobby=true, open=true"), out);
        assertTrue(out.contains("[screen] Choose a World") && out.endsWith("[screen] none\n"), out);
    }

    @Test
    @Order(4)
    void modpackLock() throws Exception {
        // C13, C12: the client reports its mods at login; the official set passes.
        String boot = TestServer.output();
        assertTrue(boot.contains("<- Ann: payload to server: arcana_hub:hub_mods Mods[ids=["), boot);
        assertTrue(boot.contains("Ann joined with the official pack ("), boot);
        // Mods outside the pack: at most eight named. Client-only mods and the base game's pass.
        TestServer.run("join Eve", "join Jo", "join Val vanilla");
        report("Jo", "jei", "minecraft", "neoforge", "arcana_hub");
        report("Eve", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "xray", "jei");
        String out = TestServer.output();
        assertTrue(out.contains("-> Eve: disconnect: This server only allows the official Arcana-Public modpack.\\n"
                + "Remove: a1, a2, a3, a4, a5, a6, a7, a8 and 1 more"), out);
        assertTrue(player("Jo") != null && player("Eve") == null);
        // Only the report answering the login counts: a second one changes nothing.
        report("Jo", "xray");
        // C11: a game that never reports is turned away after 200 ticks.
        out = TestServer.run("tick 199");
        assertFalse(out.contains("-> Val: disconnect"), out);
        out = TestServer.run("tick 1");
        assertTrue(out.contains("-> Val: disconnect: Your game did not report its mods."), out);
        assertTrue(player("Ann") != null && player("Jo") != null && player("Val") == null);
        TestServer.run("leave Jo");
    }

    /** The player's game reports these mods (through the packet listener, as a payload arrives). */
    static void report(String name, String... mods) {
        player(name).connection.handleCustomPayload(new ServerboundCustomPayloadPacket(new HubPackets.Mods(List.of(mods))));
    }

    @Test
    @Order(5)
    void tabListAndNetworkCount() throws Exception {
        // C7: the world's count comes from the network folder; the leaders and Ann's place from the board it shares.
        String ann = player("Ann").getUUID().toString();
        Files.writeString(net.resolve("leaderboard-survival.json"),
                "{\"at\":" + System.currentTimeMillis() + ",\"ranked\":5,\"top\":[{\"name\":\"Ann\",\"uuid\":\"" + ann
                        + "\",\"score\":1200}]}");
        String out = until("tick 20", "Hub 1  •  Survival 1\\n");
        String tab = out.substring(out.lastIndexOf("-> Ann: tablist:"));
        assertTrue(tab.contains("TPS ") && tab.contains("Uptime ") && tab.contains("Ping 0 ms"), tab);
        assertTrue(tab.contains("2 online  •  Hub 1  •  Survival 1"), tab);
        assertTrue(tab.contains("Strongest Ann") && tab.contains("(Survival)") && tab.contains("You #1 of 5 with"), tab);
        // C6: the hub's status ping counts the whole network; the world's counts its own.
        assertEquals(2, HubStatus.ping("127.0.0.1", hubPort).players());
        assertEquals(1, HubStatus.ping("127.0.0.1", worldPort).players());
    }

    @Test
    @Order(6)
    void serverListEntry() throws Exception {
        // C14: client setup put the network's entry first in servers.dat, from arcana_hub-client.toml.
        CompoundTag first = NbtIo.read(TestServer.launcher.dir.resolve("servers.dat")).getList("servers", 10).getCompound(0);
        assertEquals("Arcana", first.getString("name"));
        assertEquals("play.network.example", first.getString("ip"));
    }

    @Test
    @Order(7)
    void worldGoingDown() throws Exception {
        // C10 from a world: /hub sends Rex back, and the world's leave line names the hub.
        assertTrue(world.output().contains("-> Rex: system: [+] Rex joined Survival"), world.output());
        world.run("Rex /hub", "leave Rex");
        assertTrue(world.await("-> Rex: transfer: 127.0.0.1:25565"), world.output());
        assertTrue(world.await("[-] Rex left to Hub"), world.output());
        // C5, C4: once the world stops, the open menu turns it offline in place.
        TestServer.run("Ann /worlds");
        world.close();
        String out = until("tick 40", "Entry[id=survival, name=Survival, description=Survival with friends., online=false");
        assertTrue(out.contains("<- Ann: payload to server: arcana_hub:hub_refresh Refresh[]"), out);
        String screen = TestServer.run("screen");
        assertFalse(screen.contains("[Join]"), screen);
        assertEquals(2, screen.split("HubButton\\[Offline\\] \\(inactive\\)", -1).length - 1, screen);
    }

    @Test
    void menuPayloadLimits() {
        // C3: the largest menu the settings allow (12 worlds, every field at its longest) passes the codec;
        // the decoder refuses more, before anything is allocated.
        String name = "N".repeat(48) + " (staff)";
        HubPackets.Menu menu = new HubPackets.Menu(true, true, Collections.nCopies(12,
                new HubPackets.Entry("i".repeat(32), name, "d".repeat(160), true, 3, 20)));
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        HubPackets.Menu.CODEC.encode(buffer, menu);
        assertEquals(menu, HubPackets.Menu.CODEC.decode(buffer));
        RegistryFriendlyByteBuf thirteen = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        thirteen.writeBoolean(true);
        thirteen.writeBoolean(true);
        thirteen.writeVarInt(13);
        assertThrows(IllegalArgumentException.class, () -> HubPackets.Menu.CODEC.decode(thirteen));
        RegistryFriendlyByteBuf longId = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        longId.writeUtf("i".repeat(33));
        assertThrows(RuntimeException.class, () -> HubPackets.Join.CODEC.decode(longId));
    }

    @Test
    void statusReplyParsing() throws Exception {
        // C5: counts clamp at 0, a missing players block reads as 0 of 0; anything malformed is offline.
        HubStatus.Status negative = answer(frame("{\"players\":{\"online\":-3,\"max\":50}}"));
        assertTrue(negative.online());
        assertEquals(0, negative.players());
        assertEquals(50, negative.max());
        HubStatus.Status bare = answer(frame("{\"version\":{\"name\":\"1.21.1\"}}"));
        assertTrue(bare.online() && bare.players() == 0 && bare.max() == 0);
        assertFalse(answer(frame("not json")).online());
        assertFalse(answer(frame("[1,2]")).online());
        assertFalse(answer(new byte[] {0}).online());
        assertFalse(answer(new byte[] {(byte) 0x81, (byte) 0x80, (byte) 0x80, 1}).online());
        assertFalse(HubStatus.ping("127.0.0.1", freePort()).online());
    }

    /** A status reply frame: length, packet id 0, then the JSON as a length-prefixed string. */
    static byte[] frame(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(text.length);
        body.writeBytes(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** What HubStatus makes of a server that answers its ping with these bytes. */
    static HubStatus.Status answer(byte[] reply) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getOutputStream().write(reply);
                    client.shutdownOutput();
                    client.getInputStream().readAllBytes();
                } catch (Exception ignored) {
                    // The ping gave up first.
                }
            });
            thread.start();
            HubStatus.Status status = HubStatus.ping("127.0.0.1", server.getLocalPort());
            thread.join(5000);
            return status;
        }
    }
}
