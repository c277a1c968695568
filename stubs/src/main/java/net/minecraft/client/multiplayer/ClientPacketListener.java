// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The client's side of a connection: the channels the server opened and the tab list. */
public class ClientPacketListener {
    /** Payload channels the server registered for this connection. */
    public final Set<ResourceLocation> channels = new LinkedHashSet<>();
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }

    /** A tab-list entry arrives (or is replaced). */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile);
        players.put(profile.getId(), info);
        return info;
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }
}
