// Stand-in for net.minecraft.client.multiplayer.ClientLevel: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

/** The level the client sees: client side, no server, its own scoreboard. */
public class ClientLevel extends Level {
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override public MinecraftServer getServer() { return null; }

    @Override
    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }
}
