// Stand-in for net.minecraft.client.server.IntegratedServer: plain, written from Arcana Hub's callers alone.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server a client runs in its own process (the launcher's client mode): not a dedicated server. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory);
    }

    @Override public boolean isDedicatedServer() { return false; }
}
