// Stand-in for net.minecraft.server.level.ServerPlayer: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** Set by PlayerList.placeNewPlayer; null for a player that never connected (fake players). */
    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private Component tabListDisplayName;
    private boolean allowsListing = true;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Moves the player to another level before it is placed (saved dimension at login). */
    public void setServerLevel(ServerLevel level) { setLevel(level); }

    // Messages: everything goes out through the connection, which prints one line.

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** A sound only this player hears: one printed line while connected. */
    @Override
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        if (connection != null && connection.getConnection().isConnected())
            System.out.println("-> " + getGameProfile().getName() + ": sound: " + sound + " " + volume + " " + pitch);
    }

    // Permissions and game mode

    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    // Tab list

    public boolean allowsListing() { return allowsListing; }
    public void setAllowsListing(boolean allowsListing) { this.allowsListing = allowsListing; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void refreshTabListName() { tabListDisplayName = EventHooks.getPlayerTabListDisplayName(this); }

    // Travel

    /** Moves the player, changing its level when another one is given (a change NeoForge's travel event may refuse). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = serverLevel();
        if (level != from && NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return;
        if (level != from) {
            from.removePlayer(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        if (level != from) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        }
    }

    /** The chunk a player stands in is loaded, as the chunk map keeps it. */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (level() instanceof ServerLevel level && level.players().contains(this)) level.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    // Respawning (PlayerList.respawn): where, and back to life there.
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private net.minecraft.core.BlockPos respawnPosition;

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public net.minecraft.core.BlockPos getRespawnPosition() { return respawnPosition; }

    public void setRespawnPosition(ResourceKey<Level> dimension, net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
    }

    /** Alive again with full health at that spot; a respawn is no travel, so no travel event. */
    public void restoreAt(ServerLevel level, double x, double y, double z) {
        dead = false;
        setHealth(getMaxHealth());
        serverLevel().removePlayer(this);
        setLevel(level);
        setPos(x, y, z);
        level.addNewPlayer(this);
    }

    // Saved data: the dimension and game mode travel with the player file.

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    }
}
