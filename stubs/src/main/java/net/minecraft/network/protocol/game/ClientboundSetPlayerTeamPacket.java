// Stand-in for net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.scores.PlayerTeam;

/**
 * Snapshots the team's name and members when built; add chooses an add packet over a modify
 * packet.
 */
public class ClientboundSetPlayerTeamPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final String name;
    private final boolean add;
    private final List<String> players;

    private ClientboundSetPlayerTeamPacket(String name, boolean add, Collection<String> players) {
        this.name = name;
        this.add = add;
        this.players = List.copyOf(players);
    }

    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean add) {
        return new ClientboundSetPlayerTeamPacket(team.getName(), add, team.getPlayers());
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    @Override
    public String toString() {
        return "team " + (add ? "add" : "modify") + ": " + name + " " + players;
    }
}
