// Stand-in for net.neoforged.fml.loading.FMLPaths: plain, written from Arcana Hub's callers alone.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    /** The launcher sets the game (server) folder; config/ lies inside it. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
