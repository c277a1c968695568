package dev.pelderex.arcanahub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.PlayerDataStorage;

/**
 * Writes player data on a background thread instead of the server thread.
 * The tag is captured synchronously; only the file write happens later.
 */
public final class PlayerSaves {
    /**
     * Hands the tag from hold to write on the same thread.
     */
    private static final ThreadLocal<CompoundTag> HELD = new ThreadLocal<>();
    private static final Map<String, CompletableFuture<Void>> PENDING = new ConcurrentHashMap<>();
    private static ExecutorService writer;

    private PlayerSaves() {
    }

    private static boolean on() {
        return HubConfig.network() && HubConfig.asyncPlayerSaves();
    }

    /** Holds the tag Vanilla is about to write, for {@link #write} to pick up. */
    public static boolean hold(CompoundTag data) {
        // Returns false when disabled, so the caller performs its normal save.
        if (!on()) {
            return false;
        }
        HELD.set(data);
        return true;
    }

    /** Queues the held tag for Vanilla's temp-file-and-swap write. */
    public static boolean write(Path file, Path temp, Path old) {
        CompoundTag data = HELD.get();
        // Removed before the null check. A later write on this thread without a new hold then
        // finds nothing and returns false.
        HELD.remove();
        if (data == null) {
            return false;
        }
        // The pending key is the file name with ".dat" removed, so "abc.dat" becomes "abc". await
        // must be called with that same string.
        String player = file.getFileName().toString().replace(".dat", "");
        CompletableFuture<Void> job = CompletableFuture.runAsync(() -> {
            try {
                NbtIo.writeCompressed(data, temp);
                Util.safeReplaceFile(file, temp, old);
            } catch (Exception e) {
                ArcanaHub.LOG.warn("[Arcana Hub] Could not save the player data of {}", player, e);
                try { Files.deleteIfExists(temp); } catch (IOException ignored) {
                }
            }
        }, writer());
        // A newer job replaces the older entry. Since the single writer runs jobs in order,
        // waiting on the newest also covers older ones. remove(key, job) drops the entry only if
        // it is still this job.
        PENDING.put(player, job);
        job.whenComplete((done, error) -> PENDING.remove(player, job));
        return true;
    }

    /** Queues an uncompressed NBT write on the same ordered queue. */
    public static boolean writeFile(CompoundTag data, Path file) {
        if (!on()) {
            return false;
        }
        // Keyed by the full file name, extension included.
        String name = file.getFileName().toString();
        CompletableFuture<Void> job = CompletableFuture.runAsync(() -> {
            try {
                NbtIo.write(data, file);
            } catch (Exception e) {
                ArcanaHub.LOG.warn("[Arcana Hub] Could not write {}", name, e);
            }
        }, writer());
        PENDING.put(name, job);
        job.whenComplete((done, error) -> PENDING.remove(name, job));
        return true;
    }

    /** Waits up to 30 seconds for a pending write of the player's data. */
    public static void await(String player) {
        CompletableFuture<Void> job = PENDING.get(player);
        if (job == null) {
            return;
        }
        try {
            // A timeout or failure is only logged, and the caller then continues without the write
            // being confirmed.
            job.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ArcanaHub.LOG.warn("[Arcana Hub] Gave up waiting for the player data of {} to be written", player, e);
        }
    }

    /**
     * Created lazily and again after drain. It uses a single daemon thread, so writes run in
     * submission order and do not keep the JVM alive.
     */
    private static synchronized ExecutorService writer() {
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Arcana Hub player saves");
                thread.setDaemon(true);
                return thread;
            });
        }
        return writer;
    }

    /** Stops the writer, waiting up to two minutes for queued writes to finish. */
    static synchronized void drain() {
        if (writer == null) {
            return;
        }
        ExecutorService stopping = writer;
        // Cleared before waiting, so a write queued during drain starts a fresh executor instead
        // of reaching the stopped one.
        writer = null;
        stopping.shutdown();
        try {
            if (!stopping.awaitTermination(2, TimeUnit.MINUTES)) {
                ArcanaHub.LOG.error("[Arcana Hub] Player data writes did not finish in two minutes");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag after giving up the wait.
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the player data storage hook was applied. */
    static boolean hooked() {
        // Matched by name suffix, so any prefix on the added method's name still counts.
        return Arrays.stream(PlayerDataStorage.class.getDeclaredMethods())
                .anyMatch(m -> m.getName().endsWith("arcanaHub$swap"));
    }

    /** Whether the Cosmetic Armor hook was applied; false when that mod is absent. */
    static boolean cosmeticArmorHooked() {
        try {
            return Arrays.stream(Class.forName("lain.mods.cos.impl.InventoryManager")
                            .getDeclaredMethods())
                    .anyMatch(m -> m.getName().endsWith("arcanaHub$writeLater"));
        } catch (ClassNotFoundException | LinkageError absent) {
            // A LinkageError is treated the same as the class being absent.
            return false;
        }
    }
}
