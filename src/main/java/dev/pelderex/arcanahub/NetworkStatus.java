/*
 * Builds a merged player count and sample for the hub's status reply, from local players who are
 * not vanished plus the players shared by other servers. merge stores its result in the volatile
 * network field, and reply later puts that block into outgoing status response packets, so merge
 * must run before reply has anything to insert. Leaving hub mode clears the field, so reply then
 * passes packets through.
 */
package dev.pelderex.arcanahub;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Merges the players of the other servers into the Hub's status response.
 */
public final class NetworkStatus {
    /**
     * At most 12 profiles are shown in the sample.
     */
    private static final int SAMPLE = 12;
    @Nullable
    private static volatile ServerStatus.Players network;

    private NetworkStatus() {
    }

    /** Counts this server's visible players together with those shared by the others. */
    public static ServerStatus.Players merge(MinecraftServer server, ServerStatus.Players own) {
        // Clearing network here keeps reply from inserting a stale count after hub mode is
        // switched off.
        if (!HubConfig.hub() || own == null) {
            network = null;
            return own;
        }
        ArrayList<GameProfile> sample = new ArrayList<>();
        int online = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Vanished players are neither counted nor sampled.
            if (SeeAll.vanished(player)) {
                continue;
            }
            online++;
            // Players who do not allow listing still count toward online, but appear as the
            // anonymous profile.
            sample.add(player.allowsListing() ? player.getGameProfile()
                    : MinecraftServer.ANONYMOUS_PLAYER_PROFILE);
        }
        for (SeeAll.Shared other : SeeAll.othersForList()) {
            online++;
            sample.add(other.listed() ? new GameProfile(other.uuid(), other.name())
                    : MinecraftServer.ANONYMOUS_PLAYER_PROFILE);
        }
        // Shuffling before the cut varies which players are shown: with 30 players, a random 12
        // appear on each ping. When the server hides online players, the sample is empty but the
        // count stays.
        Collections.shuffle(sample);
        List<GameProfile> shown = server.hidesOnlinePlayers() ? List.of()
                : List.copyOf(sample.subList(0, Math.min(SAMPLE, sample.size())));
        // The maximum comes from this server's own players block.
        ServerStatus.Players players = new ServerStatus.Players(own.max(), online, shown);
        network = players;
        return players;
    }

    /** Replaces the players block of a status response with the merged one. */
    public static Packet<?> reply(Packet<?> packet) {
        ServerStatus.Players players = network;
        if (players == null || !HubConfig.hub() || !(packet instanceof ClientboundStatusResponsePacket response)) {
            return packet;
        }
        ServerStatus status = response.status();
        // A response without a players block has nothing to replace.
        if (status.players().isEmpty()) {
            return packet;
        }
        return new ClientboundStatusResponsePacket(new ServerStatus(status.description(),
                Optional.of(players), status.version(), status.favicon(),
                status.enforcesSecureChat(), status.isModded()));
    }
}
