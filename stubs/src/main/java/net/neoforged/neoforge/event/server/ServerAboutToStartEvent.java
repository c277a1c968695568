// Stand-in for net.neoforged.neoforge.event.server.ServerAboutToStartEvent: plain, written from Arcana Hub's callers alone.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
