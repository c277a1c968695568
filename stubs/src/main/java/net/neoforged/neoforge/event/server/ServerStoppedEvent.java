// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
