// Stand-in for net.minecraft.WorldVersion: plain, written from Arcana Hub's callers alone.
package net.minecraft;

/** The game version a server reports. */
public interface WorldVersion {
    String getName();

    int getProtocolVersion();
}
