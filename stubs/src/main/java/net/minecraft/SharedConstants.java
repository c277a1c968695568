// Stand-in for net.minecraft.SharedConstants: plain, written from Arcana Hub's callers alone.
package net.minecraft;

public class SharedConstants {
    /** The game version this stand-in plays and the protocol number its status ping reports. */
    public static final String VERSION_STRING = "1.21.1";
    public static final int PROTOCOL_VERSION = 767;
    /** The version number written into saved data files. */
    public static final int DATA_VERSION = 3955;

    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public String getName() { return VERSION_STRING; }
        @Override public int getProtocolVersion() { return PROTOCOL_VERSION; }
    };

    public static WorldVersion getCurrentVersion() { return CURRENT; }

    public static int getProtocolVersion() { return PROTOCOL_VERSION; }
}
