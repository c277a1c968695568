// Stand-in for net.minecraft.server.players.PlayerList: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final IpBanList ipBans = new IpBanList();
    private PlayerDataStorage playerIo;
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    private PlayerDataStorage playerIo() {
        if (playerIo == null) playerIo = new PlayerDataStorage(server.getWorldPath(LevelResource.PLAYER_DATA_DIR));
        return playerIo;
    }

    // Login and logout

    /** Null lets the profile in; otherwise the reason it is refused. */
    public Component canPlayerLogin(SocketAddress address, GameProfile profile) {
        String ip = address instanceof InetSocketAddress inet ? inet.getHostString() : String.valueOf(address);
        // Only the IP ban list and the player count are checked here; the real method also refuses
        // profiles on the user ban list and, when the whitelist is on, profiles not on it.
        if (ipBans.isBanned(ip)) return Component.literal("Your IP address is banned from this server.");
        if (players.size() >= maxPlayers && !isOp(profile)) return Component.literal("The server is full!");
        return null;
    }

    /** Loads the player's saved data, connects it, adds it to its level and announces it. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        server.getProfileCache().add(player.getGameProfile());
        Optional<CompoundTag> saved = playerIo().load(player);
        ServerLevel level = saved.filter(tag -> tag.contains("Dimension"))
                .map(tag -> server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension")))))
                .orElse(player.serverLevel());
        if (level == null) level = server.overworld();
        player.setServerLevel(level);
        if (saved.isEmpty()) {
            // A first join starts at the level's spawn.
            var spawn = level.getSharedSpawnPos();
            player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        player.connection.setLatency(cookie.latency());
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        this.broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName())
                .withStyle(ChatFormatting.YELLOW), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        placeNewPlayer(connection, player, CommonListenerCookie.createInitial(player.getGameProfile()));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayer(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
    }

    /** Disconnects everyone (server stop). */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.connection != null) player.connection.disconnect(Component.literal("Server closed"));
            else remove(player);
        }
    }

    /**
     * Brings a dead player back (or one leaving the End, keepAllPlayerData) at their respawn point,
     * or the overworld spawn when they have none or its level is gone, then posts the respawn event.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        ServerLevel level = server.getLevel(player.getRespawnDimension());
        var pos = player.getRespawnPosition();
        if (level == null || pos == null) {
            level = server.overworld();
            pos = level.getSharedSpawnPos();
        }
        // Moves the same object; the real method builds a new ServerPlayer, copies state into it
        // and returns that one, so callers must use the returned player.
        player.restoreAt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    /**
     * Writes only the player data file; the real method also saves the player's stats and
     * advancements.
     */
    protected void save(ServerPlayer player) { playerIo().save(player); }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    // Messages

    /** To every player, and once to the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : List.copyOf(players)) player.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : List.copyOf(players)) if (player.connection != null) player.connection.send(packet);
    }

    // Lookups

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    // Operators and bans

    public void op(GameProfile profile, int level) {
        ops.put(profile.getId(), level);
        ServerPlayer online = getPlayer(profile.getId());
        if (online != null) sendPlayerPermissionLevel(online);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        ServerPlayer online = getPlayer(profile.getId());
        if (online != null) sendPlayerPermissionLevel(online);
    }

    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
    public Map<UUID, Integer> getOps() { return ops; }
    public IpBanList getIpBans() { return ipBans; }

    /** Tells the client its permission level (entity event 24 + level) and resends the command tree. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        if (player.connection == null) return;
        int level = Math.max(0, Math.min(4, server.getProfilePermissions(player.getGameProfile())));
        player.connection.send(new ClientboundEntityEventPacket(player, (byte) (24 + level)));
        server.getCommands().sendCommands(player);
    }
}
