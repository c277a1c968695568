// Stand-in for net.minecraft.client.player.LocalPlayer: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The client's own player: a profile, a level, a game mode and the connection it came in on. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(Level level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public LocalPlayer(Level level, GameProfile profile) {
        this(level, profile, null);
    }

    public GameType gameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
}
