// Stand-in for net.minecraft.server.ServerTickRateManager: plain, written from Arcana Hub's callers alone.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() { return tickrate; }
    public void setTickRate(float tickrate) { this.tickrate = tickrate; }
}
