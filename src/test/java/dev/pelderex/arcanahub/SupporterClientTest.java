package dev.pelderex.arcanahub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.titles.client.TitlesClient;
import dev.pelderex.arcanahub.supporter.SupporterColorCache;
import dev.pelderex.arcanahub.supporter.SupporterColorPackets;
import dev.pelderex.arcanahub.supporter.SupporterFlightPackets;
import dev.pelderex.arcanahub.supporter.SupporterPresentationPackets;
import dev.pelderex.arcanahub.supporter.SupporterPriorityCache;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Area F in Ann's game (client mode) on a hub. An integrated server syncs no supporters, so the
 * test sends Ann, through the payloads' codecs, what a dedicated hub sends for paid players.
 */
@Tag("client")
class SupporterClientTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.client = "Ann";
        TestServer.boot("supporter-client", "role = \"hub\"\n", 0);
        TestServer.run("join Bob");
    }

    static void toAnn(CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(TestServer.launcher.server.getPlayerList().getPlayerByName("Ann"), payload);
    }

    @Test
    void nameTags() {
        // F4: Bob's colour from the hub's snapshot colours his name tag, and only his.
        toAnn(new SupporterColorPackets.Snapshot(1000, List.of(new SupporterColorCache.Entry(SupporterHubTest.uuid("Bob"), 0x80E0A0, 2500))));
        String out = TestServer.run("nametag Bob", "nametag Ann");
        assertTrue(out.contains("[client] name tag of Bob: Bob {\"text\":\"\",\"extra\":[{\"text\":\"Bob\",\"color\":\"#80E0A0\"}]}"), out);
        assertTrue(out.contains("[client] name tag of Ann: Ann {\"text\":\"Ann\"}"), out);
    }

    @Test
    void tabOrder() {
        // F6: Arcana's tab list puts supporters first by priority, then keeps its own order (by name).
        toAnn(new SupporterPresentationPackets.Snapshot(1000, List.of(new SupporterPriorityCache.Entry(SupporterHubTest.uuid("Bob"), 50, 2500))));
        List<PlayerInfo> tab = new ArrayList<>();
        for (String name : new String[] {"Cal", "Bob", "Ann"}) {
            tab.add(new PlayerInfo(new com.mojang.authlib.GameProfile(SupporterHubTest.uuid(name), name)));
        }
        tab.sort(TitlesClient.ORDER);
        assertEquals("[Bob, Ann, Cal]", tab.toString());
    }

    @Test
    void flightLease() {
        // F13: while the hub's lease lasts, a Windflight burst costs Ann nothing; a revocation ends that.
        FlightClient.selected = "arcana:wind_flight";
        toAnn(new SupporterFlightPackets.Permission(SupporterHubTest.uuid("Ann"), 1000, true, 2500));
        assertEquals(0.0, FlightClient.burstCost());
        toAnn(new SupporterFlightPackets.Permission(SupporterHubTest.uuid("Ann"), 1001, false, 0));
        assertEquals(5.0, FlightClient.burstCost());
    }
}
