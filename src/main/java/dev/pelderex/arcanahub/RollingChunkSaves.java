package dev.pelderex.arcanahub;

import java.util.Arrays;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;

/**
 * <b>Rolling chunk saves.</b> Instead of saving every loaded chunk in one tick
 * during an autosave, the chunk saving is spread over several ticks, each tick
 * spending at most a configured time budget. Mixin hooks into
 * {@link MinecraftServer} and {@link ChunkMap} call the methods below.
 */
public final class RollingChunkSaves {

    /** Whether the current pass is a periodic autosave (toggled by the MinecraftServer hook). */
    private static boolean autosaving;

    /** Progress of the budget of the current server tick (the algorithm is single-threaded). */
    private static int budgetTick = Integer.MIN_VALUE;
    /**
     * Reset by nanosLeft whenever the tick count changes.
     */
    private static long spentNanos;

    /** Stats of the currently listed pass - for the one-line log summary. */
    private static int lists, saved, startedTick;
    private static long busyNanos;

    private RollingChunkSaves() {}

    private static boolean on() {
        // Rolling saves also require the network folder to be on.
        return HubConfig.network() && HubConfig.rollingChunkSaves();
    }

    /** Mixin hook: state of the current saveEverything call. */
    public static void autosaving(boolean active) {
        autosaving = active;
    }

    /** Mixin hook: should the running autosave become a rolling pass? */
    public static boolean listInstead() {
        // Only periodic autosaves roll; any other save still writes every chunk at once.
        return autosaving && on();
    }

    /** Mixin hook: the chunks of a pass are listed; the first one resets the stats. */
    public static void listed(MinecraftServer server) {
        // Stats reset only when no pass is open, so overlapping passes share one summary line.
        if (lists == 0) {
            saved = 0;
            busyNanos = 0;
            startedTick = server.getTickCount();
        }
        lists++;
    }

    /** Remaining time budget for this server tick (new tick -> full budget again). */
    public static long nanosLeft(MinecraftServer server) {
        if (server.getTickCount() != budgetTick) {
            budgetTick = server.getTickCount();
            spentNanos = 0;
        }
        // Example: 5 ms gives 5,000,000 ns. The result turns negative once a slice overruns. The
        // long multiply avoids int overflow.
        return HubConfig.rollingSaveMillis() * 1_000_000L - spentNanos;
    }

    /** Mixin hook: records the time and chunk count of one saved slice. */
    public static void spent(long nanos, int chunks) {
        spentNanos += nanos;
        busyNanos += nanos;
        saved += chunks;
    }

    /** Mixin hook: a listed pass is finished; after the last one, one log line. */
    public static void done(MinecraftServer server) {
        // A done with no open pass is ignored. Only closing the last open pass logs.
        if (lists == 0 || --lists > 0) return;
        // At least 1, so a pass that ends in the tick it started reads as one tick.
        int ticks = Math.max(1, server.getTickCount() - startedTick);
        ArcanaHub.LOG.info("[Arcana Hub] Autosave: {} chunks saved over {} ticks ({} ms of server time)",
                saved, ticks, Math.round(busyNanos / 1e6));
    }

    /** Whether the mixin hooks were applied, judged by their method names. */
    static boolean hooked() {
        // endsWith, not equals, so a hook name with an added prefix still matches.
        return Arrays.stream(MinecraftServer.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().endsWith("arcanaHub$markAutosave"))
                && Arrays.stream(ChunkMap.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().endsWith("arcanaHub$listChunks"))
                && Arrays.stream(ChunkMap.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().endsWith("arcanaHub$saveSome"));
    }
}
