// Stand-in for net.minecraft.world.level.storage.LevelResource: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level.storage;

/** A place inside the world folder, relative to it. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
