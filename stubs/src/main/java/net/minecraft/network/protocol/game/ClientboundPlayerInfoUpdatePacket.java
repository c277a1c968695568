// Stand-in for net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps copied actions plus each player's UUID and profile.
 */
public class ClientboundPlayerInfoUpdatePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = EnumSet.copyOf(actions);
        this.entries = players.stream().map(p -> new Entry(p.getUUID(), p.getGameProfile())).toList();
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return "tab " + actions + ": " + entries.stream().map(e -> e.profile().getName()).collect(Collectors.joining(", "));
    }

    /**
     * Only ADD_PLAYER here; Minecraft's enum has more, such as UPDATE_LATENCY.
     */
    public enum Action {
        ADD_PLAYER
    }

    public record Entry(UUID profileId, GameProfile profile) {
    }
}
