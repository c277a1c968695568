// Stand-in for net.minecraft.server.ServerScoreboard: plain, written from Arcana Hub's callers alone.
package net.minecraft.server;

/** The server's one scoreboard, shared by its levels. */
public class ServerScoreboard extends net.minecraft.world.scores.Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
}
