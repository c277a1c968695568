/*
 * Intercepts ChunkMap.saveAllChunks: a flushing save runs normally, but a non-flushing save for
 * which RollingChunkSaves.listInstead is true only snapshots the holders to write into a per-map
 * queue and cancels. Each ChunkMap tick then writes queued chunks until the budget from
 * RollingChunkSaves.nanosLeft runs out, reporting time used and count through spent.
 * RollingChunkSaves hears listed when a queue starts from empty, and done when the queue drains or
 * a flush discards it.
 */
package dev.pelderex.arcanahub.mixin;

import dev.pelderex.arcanahub.RollingChunkSaves;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Spreads autosave chunk writes across ticks instead of one spike. */
@Mixin(ChunkMap.class)
abstract class ChunkSaveMixin {
    @Shadow @Final ServerLevel level;
    /**
     * Read both for the snapshot and later to confirm a queued holder is still the current one for
     * its position.
     */
    @Shadow private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;
    /**
     * The body never runs; Mixin binds calls to ChunkMap's own private method.
     */
    @Shadow private boolean saveChunkIfNeeded(ChunkHolder holder) { throw new AssertionError(); }

    /**
     * Pending holders for this level; null means no rolling save is in progress.
     */
    @Unique private ArrayDeque<ChunkHolder> arcanaHub$toSave;

    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true, require = 0)
    private void arcanaHub$listChunks(boolean flush, CallbackInfo ci) {
        // A flushing save writes everything itself, so a pending queue is dropped and reported
        // done, then the original method runs.
        if (flush) {
            if (arcanaHub$toSave != null) {
                arcanaHub$toSave = null;
                RollingChunkSaves.done(level.getServer());
            }
            return;
        }
        // When listInstead is false the vanilla save runs and any existing queue is left alone.
        if (!RollingChunkSaves.listInstead()) return;

        ArrayDeque<ChunkHolder> list = new ArrayDeque<>();
        // Snapshot the chunks accessed since the last save; they are written over the following ticks.
        for (Iterator<ChunkHolder> it = visibleChunkMap.values().iterator(); it.hasNext(); ) {
            ChunkHolder holder = it.next();
            // Holders not accessible since their last save are left out.
            if (holder.wasAccessibleSinceLastSave()) list.add(holder);
        }
        // listed is reported only when no queue existed; a second autosave before the first drains
        // replaces the list without another listed call.
        if (arcanaHub$toSave == null) RollingChunkSaves.listed(level.getServer());
        arcanaHub$toSave = list;
        // Cancelling skips the immediate writes; they happen later in arcanaHub$saveSome.
        ci.cancel();
    }

    @Inject(method = "tick(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"), require = 0)
    private void arcanaHub$saveSome(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ArrayDeque<ChunkHolder> list = arcanaHub$toSave;
        // Nothing is written while saving is disabled for the level; the queue is kept for later
        // ticks.
        if (list == null || level.noSave()) return;
        MinecraftServer server = level.getServer();
        long budget = RollingChunkSaves.nanosLeft(server);
        // A budget of zero or less skips this tick and leaves the queue untouched.
        if (budget <= 0L) return;

        long start = System.nanoTime();
        int saved = 0;
        while (!list.isEmpty()) {
            ChunkHolder holder = list.poll();
            // A holder replaced or removed since the snapshot is skipped; saved counts only
            // holders that saveChunkIfNeeded reports as written.
            if (visibleChunkMap.get(holder.getPos().toLong()) == holder && saveChunkIfNeeded(holder))
                ++saved;
            // Checked after each chunk, so at least one is attempted per tick. Example: a 2 ms
            // budget and 0.8 ms writes give three writes (0.8, 1.6, 2.4 ms) before the break.
            if (System.nanoTime() - start >= budget) break;
        }
        RollingChunkSaves.spent(System.nanoTime() - start, saved);
        // Only a fully drained queue is cleared and reported done; otherwise the rest waits for
        // the next tick.
        if (list.isEmpty()) {
            arcanaHub$toSave = null;
            RollingChunkSaves.done(server);
        }
    }
}
