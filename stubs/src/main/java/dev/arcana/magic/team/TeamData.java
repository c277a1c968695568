// Stand-in for Arcana's teams (dev.arcana.magic.team.TeamData): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.team;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A server's teams, in founding order. */
public final class TeamData {
    public record Member(UUID id, String name) {}

    public record Team(UUID id, String name, int color, UUID leader, List<Member> members) {}

    private static final Map<MinecraftServer, TeamData> DATA = new WeakHashMap<>();
    private final List<Team> teams = new CopyOnWriteArrayList<>();

    public static synchronized TeamData get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, s -> new TeamData());
    }

    public List<Team> all() {
        return teams;
    }

    /** Moves the player into the named team, founding it (they lead it) when there is none; an emptied team ends. */
    public Team join(ServerPlayer player, String name) {
        teams.forEach(team -> team.members().removeIf(member -> member.id().equals(player.getUUID())));
        teams.removeIf(team -> team.members().isEmpty());
        Team team = teams.stream().filter(t -> t.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (team == null) {
            team = new Team(UUID.randomUUID(), name, name.hashCode() & 0xFFFFFF, player.getUUID(), new CopyOnWriteArrayList<>());
            teams.add(team);
        }
        team.members().add(new Member(player.getUUID(), player.getGameProfile().getName()));
        return team;
    }
}
