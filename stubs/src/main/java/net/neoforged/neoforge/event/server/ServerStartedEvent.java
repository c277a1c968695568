// Stand-in for net.neoforged.neoforge.event.server.ServerStartedEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
