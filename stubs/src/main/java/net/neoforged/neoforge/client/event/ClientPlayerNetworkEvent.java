// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    private final Player player;

    protected ClientPlayerNetworkEvent(Player player) { this.player = player; }

    /** The local player, or null when there is none (a failed connection). */
    public Player getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Player player) { super(player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Player player) { super(player); }
    }
}
