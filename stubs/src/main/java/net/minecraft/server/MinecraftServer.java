// Stand-in for net.minecraft.server.MinecraftServer: plain, written from Arcana Hub's callers alone.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps levels, settings, a task queue and the player list in memory. tickServer runs queued
 * tasks, ticks each level and autosaves every AUTOSAVE_INTERVAL ticks, with none of Minecraft's
 * player, connection or function ticking.
 */
public abstract class MinecraftServer implements CommandSource {
    public static final GameProfile ANONYMOUS_PLAYER_PROFILE = new GameProfile(new UUID(0L, 0L), "Anonymous Player");
    public static final int AUTOSAVE_INTERVAL = 6000;

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private PlayerList playerList;
    private int tickCount;
    private boolean running = true;
    private String motd = "A Minecraft Server";
    private int port = 25565;
    private boolean onlineMode = true;
    private boolean pvp = true;
    private boolean hideOnlinePlayers;
    private GameProfile singleplayerProfile;

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.profileCache = new GameProfileCache(serverDirectory.resolve("usercache.json"));
        this.playerList = new PlayerList(this);
    }

    public abstract boolean isDedicatedServer();

    // Levels

    /** The three vanilla dimensions; the launcher calls this before the start events. */
    public void createLevels() {
        createLevel(Level.OVERWORLD);
        createLevel(Level.NETHER);
        createLevel(Level.END);
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    // Paths and settings

    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean usesAuthentication() { return onlineMode; }
    public void setUsesAuthentication(boolean onlineMode) { this.onlineMode = onlineMode; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }
    public boolean hidesOnlinePlayers() { return hideOnlinePlayers; }
    public void setHidesOnlinePlayers(boolean hide) { this.hideOnlinePlayers = hide; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }
    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }
    public int getSpawnProtectionRadius() { return 16; }
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) { return false; }
    /**
     * Always returns the empty registry access here, where Minecraft returns the server's loaded
     * registries.
     */
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public ServerScoreboard getScoreboard() { return scoreboard; }

    // Players

    public PlayerList getPlayerList() { return playerList; }
    public void setPlayerList(PlayerList playerList) { this.playerList = playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public GameProfileCache getProfileCache() { return profileCache; }

    /** The op level the player list holds for this profile; 0 when not an operator. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? playerList.getOpLevel(profile) : 0;
    }

    /**
     * Built fresh on each call with a fixed version, where Minecraft returns a cached status that
     * it rebuilds periodically.
     */
    public ServerStatus getStatus() {
        return new ServerStatus(Component.literal(motd), Optional.of(buildPlayerStatus()),
                Optional.of(new ServerStatus.Version("1.21.1", 767)), Optional.empty(), false, true);
    }

    /**
     * Samples the first 12 players in list order, whereas Minecraft picks a random run of up to 12
     * and shuffles it.
     */
    public ServerStatus.Players buildPlayerStatus() {
        List<ServerPlayer> players = playerList.getPlayers();
        List<GameProfile> sample = hideOnlinePlayers ? List.of() : players.stream().limit(12)
                .map(p -> p.allowsListing() ? p.getGameProfile() : ANONYMOUS_PLAYER_PROFILE).toList();
        return new ServerStatus.Players(getMaxPlayers(), players.size(), sample);
    }

    // Commands and console

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        BlockPos spawn = overworld == null ? BlockPos.ZERO : overworld.getSharedSpawnPos();
        Vec3 at = new Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
        return new CommandSourceStack(this, at, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    /**
     * Prints to standard output, where Minecraft writes the message to its log.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println("-> console: " + message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return isDedicatedServer(); }

    // Ticks, tasks and saves

    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    /**
     * waitForServer is ignored; when it is true, Minecraft also joins the server thread.
     */
    public void halt(boolean waitForServer) { running = false; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs at once on the server thread; from another thread it is queued for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void executeIfPossible(Runnable task) { execute(task); }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** One server tick; the launcher posts ServerTickEvent.Pre/Post around it. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        ++tickCount;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        if (tickCount % AUTOSAVE_INTERVAL == 0) saveEverything(false, false, false);
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save(flush);
        return true;
    }

    /** Kicks everyone, saves in full and stops; the launcher posts the stopping events around it. */
    public void stopServer() {
        playerList.removeAll();
        saveEverything(false, true, true);
        running = false;
    }
}
