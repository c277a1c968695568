// Stand-in for net.minecraft.world.level.NaturalSpawner: plain, written from Arcana Hub's callers alone.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Natural mob spawning; the stand-in spawns nothing but counts the passes it was asked for. */
public class NaturalSpawner {
    public static SpawnState createState(int spawnableChunkCount) {
        return new SpawnState(spawnableChunkCount);
    }

    /** One spawning pass over one chunk. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state,
                                     boolean spawnFriendlies, boolean spawnEnemies, boolean repeatSpawns) {
        state.passes++;
    }

    public static class SpawnState {
        private final int spawnableChunkCount;
        private int passes;

        public SpawnState(int spawnableChunkCount) {
            this.spawnableChunkCount = spawnableChunkCount;
        }

        public int getSpawnableChunkCount() { return spawnableChunkCount; }

        /** How many chunk passes ran (were not cancelled) with this state. */
        public int passes() { return passes; }
    }
}
