/*
 * Keeps a per-player cache of supporter entitlements fetched from a remote service on a small
 * bounded worker pool, with all shared state guarded by the instance monitor. request schedules a
 * fetch when a player has no usable value or its lease is nearly over. refresh runs the fetch on a
 * worker, and accept stores the decoded result only if it is not older than the cached one.
 * changeColor takes the same path for a color change and reports the outcome to a callback. Before
 * writing, each worker checks that the player's slot is still the same object, so results arriving
 * after forget or close are dropped.
 */
package dev.pelderex.arcanahub.supporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

public final class SupporterEntitlements implements AutoCloseable {
    /**
     * Minimum spacing between requests for one player.
     */
    private static final long RETRY_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * A cached value is refetched once 15 seconds or less of its lease remain.
     */
    private static final long REFRESH_NANOS = TimeUnit.SECONDS.toNanos(15);
    /**
     * Slots with no pending task and no request for 2 minutes may be evicted when the map is full.
     */
    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(2);
    private static final int MAX_PLAYERS = 1024;

    /**
     * Per-player state: the cached value and its nano-clock deadline, the earliest time of the
     * next request, the last request time, whether any request was made, and the task in flight.
     */
    private static final class Slot {
        SupporterEntitlement value;
        long deadline;
        long retryAt;
        long lastRequest;
        boolean requested;
        Future<?> pending;
    }

    /**
     * The default config file is always created; only an authenticated server loads it. A null
     * config gives an instance with no fetcher, whose enabled() is false, so request and
     * changeColor return false.
     */
    public static SupporterEntitlements open(Path configFile, boolean authenticatedServer)
            throws IOException {
        SupporterConfig.createDefault(configFile);
        SupporterConfig config = authenticatedServer
                ? SupporterConfig.load(configFile, System::getenv) : null;
        return new SupporterEntitlements(config == null ? null : new SupporterHttp(config),
                System::nanoTime, System::currentTimeMillis);
    }

    /**
     * Returns raw response bytes for SupporterCodec.decode; changeColor throws by default, so
     * fetchers without color support report it as unavailable.
     */
    @FunctionalInterface
    interface Fetcher {
        byte[] fetch(UUID playerUuid) throws IOException;
        default byte[] changeColor(UUID playerUuid, String color) throws IOException {
            throw new IOException("Name colors unavailable");
        }
    }

    private final Map<UUID, Slot> players = new HashMap<>();
    private final Fetcher fetcher;
    private final LongSupplier nanoClock;
    private final LongSupplier wallClock;
    private final ThreadPoolExecutor workers;
    private SupporterEntitlement.Auction defaultAuction;
    private long defaultAuctionRevision;
    private boolean closed;

    SupporterEntitlements(Fetcher fetcher, LongSupplier nanoClock, LongSupplier wallClock) {
        this.fetcher = fetcher;
        this.nanoClock = nanoClock;
        this.wallClock = wallClock;
        // Two threads and a queue of 32. When both are busy and the queue is full, submit throws
        // RejectedExecutionException, which request and changeColor turn into false. The threads
        // are daemons and time out when idle.
        workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), work -> {
                    Thread thread = new Thread(work, "Arcana-Supporter-Read");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        workers.allowCoreThreadTimeOut(true);
    }

    public synchronized boolean enabled() { return !closed && fetcher != null; }
    /**
     * Not synchronized and ignores closed; it only reports whether a fetcher exists.
     */
    public boolean configured() { return fetcher != null; }

    public synchronized Optional<SupporterEntitlement.Auction> defaultAuction() {
        return closed ? Optional.empty() : Optional.ofNullable(defaultAuction);
    }

    public synchronized Optional<SupporterEntitlement> current(UUID playerUuid) {
        Slot slot = players.get(playerUuid);
        // An expired value stays in its slot but is not returned; subtracting before comparing
        // handles nanoTime wraparound.
        return !closed && slot != null && slot.value != null
                && slot.deadline - nanoClock.getAsLong() > 0 ? Optional.of(slot.value) : Optional.empty();
    }

    public synchronized long remainingLeaseMillis(UUID playerUuid) {
        Slot slot = players.get(playerUuid);
        // Clamped to 0..60000 ms, so an expired lease reads as 0 and a long one is capped at a
        // minute.
        return !closed && slot != null && slot.value != null ? Math.clamp(
                TimeUnit.NANOSECONDS.toMillis(slot.deadline - nanoClock.getAsLong()),
                0, 60_000) : 0;
    }

    public boolean request(UUID playerUuid) {
        return request(playerUuid, null);
    }

    /**
     * Returns true only when a fetch was queued. A new player is admitted at MAX_PLAYERS only
     * after eviction frees a slot.
     */
    public synchronized boolean request(UUID playerUuid, Predicate<UUID> evictable) {
        if (!enabled() || !SupporterCodec.validUuid(playerUuid)) return false;
        long started = nanoClock.getAsLong();
        Slot slot = players.get(playerUuid);
        if (slot == null) {
            if (players.size() >= MAX_PLAYERS)
                players.values().removeIf(entry -> entry.pending == null
                        && started - entry.lastRequest >= IDLE_NANOS);
            // Still full: drop the least recently requested idle player the caller allows.
            if (players.size() >= MAX_PLAYERS && evictable != null)
                players.entrySet().stream()
                        .filter(entry -> entry.getValue().pending == null
                                && evictable.test(entry.getKey()))
                        .min(Comparator.comparingLong(entry -> entry.getValue().lastRequest))
                        .ifPresent(entry -> players.remove(entry.getKey()));
            // Still full after both passes, so the player is refused rather than the map growing.
            if (players.size() >= MAX_PLAYERS) return false;
            slot = new Slot();
            players.put(playerUuid, slot);
        }
        // Skips the request while a task is in flight, within 10 s of the last request, or while
        // the lease has more than REFRESH_NANOS left. For example, a value with 40 s left is not
        // refetched, but one with 12 s left is.
        if (slot.pending != null || slot.requested && slot.retryAt - started > 0
                || slot.value != null && slot.deadline - started > REFRESH_NANOS) return false;
        slot.requested = true;
        slot.lastRequest = started;
        slot.retryAt = started + RETRY_NANOS;
        // Captured so the worker can confirm later that the slot was not forgotten or replaced.
        Slot target = slot;
        try {
            slot.pending = workers.submit(() -> refresh(playerUuid, target));
            return true;
        } catch (RejectedExecutionException busy) {
            // Pool saturated, so a retry is allowed after 250 ms instead of the full 10 s.
            slot.retryAt = started + TimeUnit.MILLISECONDS.toNanos(250);
            return false;
        }
    }

    public synchronized boolean changeColor(UUID playerUuid, String color,
            Consumer<Boolean> completed) {
        // A null color is passed on to the fetcher; any other value must be # followed by six hex
        // digits.
        if (!enabled() || !SupporterCodec.validUuid(playerUuid)
                || color != null && !color.matches("#[a-fA-F0-9]{6}")) return false;
        Slot slot = players.get(playerUuid);
        // Only known players with no task in flight qualify, so a fetch and a color change never
        // overlap on one slot.
        if (slot == null || slot.pending != null) return false;
        try {
            slot.pending = workers.submit(() -> {
                long started = nanoClock.getAsLong();
                long requestedAt = wallClock.getAsLong();
                SupporterEntitlement value = null;
                try {
                    value = SupporterCodec.decode(fetcher.changeColor(playerUuid, color),
                            playerUuid, requestedAt);
                } catch (IOException | RuntimeException ignored) {}
                final SupporterEntitlement received = value;
                final boolean accepted;
                synchronized (this) {
                    // The callback still receives false when the slot was forgotten or the cache
                    // closed.
                    if (closed || players.get(playerUuid) != slot) {
                        completed.accept(false);
                        return;
                    }
                    slot.pending = null;
                    accepted = accept(slot, received, started);
                }
                completed.accept(accepted);
            });
            return true;
        } catch (RejectedExecutionException busy) {
            return false;
        }
    }

    private void refresh(UUID playerUuid, Slot slot) {
        final long started;
        final long requestedAt;
        synchronized (this) {
            if (closed || players.get(playerUuid) != slot) return;
            started = nanoClock.getAsLong();
            requestedAt = wallClock.getAsLong();
            // retryAt is measured from when the worker actually starts, since the task may have
            // waited in the queue.
            slot.retryAt = started + RETRY_NANOS;
        }
        SupporterEntitlement value = null;
        try {
            value = SupporterCodec.decode(fetcher.fetch(playerUuid), playerUuid, requestedAt);
        } catch (IOException | RuntimeException ignored) {}
        final SupporterEntitlement received = value;
        synchronized (this) {
            if (closed || players.get(playerUuid) != slot) return;
            // pending is cleared even after a failed fetch, so request can try again once retryAt
            // passes.
            slot.pending = null;
            accept(slot, received, started);
        }
    }

    private boolean accept(Slot slot, SupporterEntitlement value, long started) {
        if (value == null) return false;
        // The lease is cacheUntil minus serverTime, applied on the local nano clock from the
        // request start, so fetch latency uses up part of it. For example, serverTime 1000 and
        // cacheUntil 61000 give 60 s after started.
        long deadline = started + TimeUnit.MILLISECONDS.toNanos(value.cacheUntil()
                - value.serverTime());
        if (deadline - nanoClock.getAsLong() <= 0) return false;
        SupporterEntitlement previous = slot.value;
        // A response that is older in any revision counter or in server time is rejected, so a
        // slow earlier fetch cannot overwrite a newer value.
        if (previous != null && (value.revision() < previous.revision()
                || value.catalogRevision() < previous.catalogRevision()
                || value.perksRevision() < previous.perksRevision()
                || value.serverTime() < previous.serverTime())) return false;
        // The shared default auction is keyed by perksRevision. At the same revision, a different
        // default is rejected; a higher revision replaces it; a lower one leaves it unchanged.
        if (value.perksRevision() == defaultAuctionRevision
                && !value.defaultAuction().equals(defaultAuction)) return false;
        if (value.perksRevision() > defaultAuctionRevision) {
            defaultAuction = value.defaultAuction();
            defaultAuctionRevision = value.perksRevision();
        }
        slot.value = value;
        slot.deadline = deadline;
        return true;
    }

    public synchronized void forget(UUID playerUuid) {
        Slot slot = players.remove(playerUuid);
        // Interrupts a running fetch; purge removes cancelled tasks still waiting in the queue,
        // freeing queue capacity.
        if (slot != null && slot.pending != null) slot.pending.cancel(true);
        workers.purge();
    }

    @Override
    public synchronized void close() {
        // Set first, so workers that finish later see closed and discard their results.
        closed = true;
        for (Slot slot : players.values()) if (slot.pending != null) slot.pending.cancel(true);
        players.clear();
        defaultAuction = null;
        workers.shutdownNow();
    }
}
