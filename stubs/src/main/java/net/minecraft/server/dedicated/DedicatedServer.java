// Stand-in for net.minecraft.server.dedicated.DedicatedServer: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DedicatedServer extends net.minecraft.server.MinecraftServer {
    private int spawnProtection = 16;

    public DedicatedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    /** Reads the server.properties keys the stand-in keeps. */
    public DedicatedServer(Path serverDirectory, Properties settings) {
        this(serverDirectory);
        // Integer.parseInt throws on a non-numeric value, so a bad spawn-protection, server-port
        // or max-players entry stops this constructor instead of falling back to the default.
        spawnProtection = Integer.parseInt(settings.getProperty("spawn-protection", "16"));
        setMotd(settings.getProperty("motd", getMotd()));
        setPort(Integer.parseInt(settings.getProperty("server-port", String.valueOf(getPort()))));
        setUsesAuthentication(Boolean.parseBoolean(settings.getProperty("online-mode", "true")));
        setPvpAllowed(Boolean.parseBoolean(settings.getProperty("pvp", "true")));
        setHidesOnlinePlayers(Boolean.parseBoolean(settings.getProperty("hide-online-players", "false")));
        getPlayerList().setMaxPlayers(Integer.parseInt(settings.getProperty("max-players", "20")));
    }

    @Override public boolean isDedicatedServer() { return true; }
    @Override public int getSpawnProtectionRadius() { return spawnProtection; }
    public void setSpawnProtectionRadius(int radius) { this.spawnProtection = radius; }

    /** Vanilla's rule: only the overworld, never operators, a square of the radius around spawn. */
    @Override
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        if (level.dimension() != Level.OVERWORLD || getPlayerList().getOps().isEmpty()
                || getPlayerList().isOp(player.getGameProfile()) || getSpawnProtectionRadius() <= 0) {
            return false;
        }
        BlockPos spawn = level.getSharedSpawnPos();
        int distance = Math.max(Math.abs(pos.getX() - spawn.getX()), Math.abs(pos.getZ() - spawn.getZ()));
        return distance <= getSpawnProtectionRadius();
    }
}
