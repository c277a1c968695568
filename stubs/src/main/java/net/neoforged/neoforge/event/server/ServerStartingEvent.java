// Stand-in for net.neoforged.neoforge.event.server.ServerStartingEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
