/*
 * Keeps the latest supporter streak leaderboard in memory, fetched on a daemon thread at once and
 * then every 30 seconds, so callers of current() never wait on the network. refresh() fetches and
 * decodes outside the lock, then swaps the snapshot in under it, with a deadline on the monotonic
 * clock taken from the server's stated cache lifetime. decode() rejects the whole payload on any
 * size, field, range, clock or order violation. Without an authenticated server there is no
 * fetcher and no thread, so current() stays empty.
 */
package dev.pelderex.arcanahub.supporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Non-blocking cache for the supporter streak leaderboard. The bounded snapshot stores each
 * player's UUID, a whole-month streak and the streak's start.
 */
public final class SupporterStreaks implements AutoCloseable {

  /**
   * Limits on the decoded payload: its byte size, the number of leaderboard rows and the largest
   * accepted month count.
   */
  static final int MAX_BYTES = 4 * 1024;
  static final int MAX_ENTRIES = 10;

  static final int MAX_MONTHS = 4_000_000;

  public record Entry(UUID playerUuid, long completedMonths, long startedAt) {}

  /** Times are Unix milliseconds. */
  public record Snapshot(long serverTime, long cacheUntil, List<Entry> entries) {
    public Snapshot {
      // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
      // snapshot.
      entries = List.copyOf(entries);
    }
  }

  @FunctionalInterface
  interface Fetcher {
    byte[] fetch() throws IOException;
  }

  private final Fetcher fetcher;
  private final LongSupplier nanoClock;
  private final LongSupplier wallClock;
  /**
   * Null when there is no fetcher. value, deadline and closed are read and written under this
   * object's monitor.
   */
  private ScheduledExecutorService worker;
  private Snapshot value;
  private long deadline;
  private boolean closed;

  SupporterStreaks(Fetcher fetcher, LongSupplier nanoClock, LongSupplier wallClock) {
    this.fetcher = fetcher;
    this.nanoClock = nanoClock;
    this.wallClock = wallClock;
  }

  public static SupporterStreaks open(Path configFile, boolean authenticatedServer)
      throws IOException {
    SupporterConfig config =
        authenticatedServer ? SupporterConfig.load(configFile, System::getenv) : null;
    return start(
        config == null ? null : new SupporterStreakHttp(config), System::nanoTime, System::currentTimeMillis);
  }

  static SupporterStreaks start(Fetcher fetcher, LongSupplier nanoClock, LongSupplier wallClock) {
    SupporterStreaks cache = new SupporterStreaks(fetcher, nanoClock, wallClock);
    if (fetcher != null) {
      cache.worker =
          Executors.newSingleThreadScheduledExecutor(
              task -> {
                Thread thread = new Thread(task, "Arcana-Supporter-Streaks");
                thread.setDaemon(true);
                return thread;
              });
      cache.worker.scheduleWithFixedDelay(cache::refresh, 0L, 30L, TimeUnit.SECONDS);
    }
    return cache;
  }

  /** Returns only an unexpired snapshot; callers treat {@code Optional.empty()} as unavailable. */
  public synchronized Optional<Snapshot> current() {
    // Compares by difference, so wraparound of the nanosecond clock does not break the expiry
    // check.
    return !closed && value != null && deadline - nanoClock.getAsLong() > 0
        ? Optional.of(value)
        : Optional.empty();
  }

  void refresh() {
    // Both clocks are read before the fetch, so the deadline counts from the request and the clock
    // check in decode uses the request time.
    long requestNanos = nanoClock.getAsLong();
    long requestMillis = wallClock.getAsLong();
    synchronized (this) {
      if (closed || fetcher == null) {
        return;
      }
    }
    Snapshot fresh;
    // The fetch runs without the lock, so current() and close() are not blocked during network
    // I/O.
    try {
      fresh = decode(fetcher.fetch(), requestMillis);
    } catch (IOException | RuntimeException malformedOrUnavailable) {
      return; // The last bounded snapshot, if any, remains the only fallback.
    }
    synchronized (this) {
      // A reply with an older server time than the held one is ignored, so out-of-order replies
      // cannot move the board backwards.
      if (closed || value != null && fresh.serverTime() < value.serverTime()) {
        return;
      }
      // The lifetime is cacheUntil minus serverTime, added to the request's nanoTime. For example,
      // serverTime 1,000 and cacheUntil 31,000 give a deadline 30 seconds after the request began;
      // a reply already past its deadline is dropped.
      long freshDeadline =
          requestNanos + TimeUnit.MILLISECONDS.toNanos(fresh.cacheUntil() - fresh.serverTime());
      if (freshDeadline - nanoClock.getAsLong() <= 0) {
        return;
      }
      value = fresh;
      deadline = freshDeadline;
    }
  }

  static Snapshot decode(byte[] bytes, long requestMillis) throws IOException {
    JsonObject root = SupporterJson.parse(bytes, MAX_BYTES);
    SupporterJson.fields(root, "schemaVersion", "serverTime", "cacheUntil", "entries");
    SupporterJson.number(root, "schemaVersion", 1, 1);
    long serverTime = SupporterJson.number(root, "serverTime", 1, 8_640_000_000_000_000L);
    // serverTime must lie within 30 seconds of the local clock at request time.
    if (serverTime < requestMillis - 30_000 || serverTime > requestMillis + 30_000) {
      throw SupporterJson.invalid();
    }
    // Gives each snapshot a lifetime from 1 ms to 60 seconds.
    long expiry = SupporterJson.number(root, "cacheUntil", serverTime + 1, serverTime + 60_000);
    if (!root.get("entries").isJsonArray() || root.getAsJsonArray("entries").size() > MAX_ENTRIES) {
      throw SupporterJson.invalid();
    }
    ArrayList<Entry> entries = new ArrayList<>();
    HashSet<UUID> seen = new HashSet<>();
    // A start of -1 lets the first entry pass, since startedAt is at least 0.
    long previousStart = -1;
    String previousUuid = "";
    for (JsonElement element : root.getAsJsonArray("entries")) {
      if (!element.isJsonObject()) {
        throw SupporterJson.invalid();
      }
      JsonObject item = element.getAsJsonObject();
      SupporterJson.fields(item, "playerUuid", "completedMonths", "startedAt");
      String rawUuid = SupporterJson.text(item, "playerUuid", 36, false);
      UUID uuid;
      try {
        uuid = UUID.fromString(rawUuid);
      } catch (IllegalArgumentException invalid) {
        throw SupporterJson.invalid();
      }
      // The UUID must pass the codec check and appear only once. It must also print back to
      // exactly the received text, so only the canonical lowercase form is accepted.
      if (!SupporterCodec.validUuid(uuid)
          || !uuid.toString().equals(rawUuid)
          || !seen.add(uuid)) {
        throw SupporterJson.invalid();
      }
      long startedAt = SupporterJson.number(item, "startedAt", 0, serverTime);
      long months = SupporterJson.number(item, "completedMonths", 0, MAX_MONTHS);
      // Canonical leaderboard order: oldest start first, then uuid ascending.
      if (startedAt < previousStart
          || startedAt == previousStart && rawUuid.compareTo(previousUuid) <= 0) {
        throw SupporterJson.invalid();
      }
      entries.add(new Entry(uuid, months, startedAt));
      previousStart = startedAt;
      previousUuid = rawUuid;
    }
    return new Snapshot(serverTime, expiry, entries);
  }

  @Override
  public synchronized void close() {
    closed = true;
    value = null;
    // shutdownNow interrupts a fetch in progress; a refresh that still completes sees closed and
    // discards its result.
    if (worker != null) {
      worker.shutdownNow();
    }
  }
}
