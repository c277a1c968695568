// Stand-in for net.minecraft.server.level.ServerLevel: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private DimensionDataStorage dataStorage;
    public boolean noSave;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** Saved data of this dimension, in world/data, world/DIM-1/data, world/DIM1/data or world/dimensions/ns/path/data. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            Path folder = dimension() == Level.OVERWORLD ? root
                    : dimension() == Level.NETHER ? root.resolve("DIM-1")
                    : dimension() == Level.END ? root.resolve("DIM1")
                    : root.resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath());
            dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        }
        return dataStorage;
    }

    public Scoreboard getScoreboard() { return server.getScoreboard(); }

    /** Every chunk reached through the level is held by the chunk map and marked accessed, so saves see it. */
    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = super.getChunk(chunkX, chunkZ);
        chunkSource.chunkMap.track(chunk);
        return chunk;
    }

    // Players

    public List<ServerPlayer> players() { return players; }
    /** The player's chunk is loaded with it. */
    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        getChunkAt(player.blockPosition());
    }
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    public ServerPlayer getPlayerByUUID(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    // Spawn and protection

    /** Whether the player may change the block: not under the server's spawn protection. */
    public boolean mayInteract(Player player, BlockPos pos) {
        // This stub checks spawn protection alone, unlike vanilla, which also requires the
        // position to lie inside the world border.
        return !server.isUnderSpawnProtection(this, pos, player);
    }

    // Particles are shown to players, not printed.

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                        double xDist, double yDist, double zDist, double speed) {
        // Sends nothing and counts every player in this level, unlike vanilla, which sends only to
        // players within range and counts those.
        return players.size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y,
                                                            double z, int count, double xDist, double yDist, double zDist, double speed) {
        // True for any player in this level, unlike vanilla, which also requires the player to be
        // near enough.
        return player.level() == this;
    }

    // Ticks and saves

    public void tick(BooleanSupplier hasTimeLeft) {
        tickTime();
        chunkSource.tick(hasTimeLeft, true);
    }
    public boolean noSave() { return noSave; }

    public void save(boolean flush) {
        if (noSave) return;
        chunkSource.save(flush);
        getDataStorage().save();
    }
}
