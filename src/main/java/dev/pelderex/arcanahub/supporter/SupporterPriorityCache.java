/*
 * Holds supporter tab priorities that arrive as numbered frames. Each accepted frame wholly
 * replaces the previous set, and every entry ends when its lease runs out. receive validates a
 * frame and applies it only if its sequence is newer than the last one applied. expire drops slots
 * that are past their deadline. priority and order let a list sort players by priority, highest
 * first, and fall back to a given comparator on ties.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Non-persistent supporter tab priorities retained only as a bounded lease cache. */
public final class SupporterPriorityCache {
    public static final int MAX_PLAYERS = 1024;
    public static final int MAX_PRIORITY = 100_000;
    public static final int MAX_LEASE_MILLIS = 2_500;

    public record Entry(UUID player, int priority, int leaseMillis) {
        public Entry {
            // A nil UUID, a priority outside 1..MAX_PRIORITY or a lease outside
            // 1..MAX_LEASE_MILLIS is rejected, so a priority of 0 can safely mean "no slot" in
            // priority().
            if (player == null || player.equals(new UUID(0L, 0L)) || priority < 1 || priority > MAX_PRIORITY
                    || leaseMillis < 1 || leaseMillis > MAX_LEASE_MILLIS) {
                throw new IllegalArgumentException("Invalid supporter presentation");
            }
        }
    }

    private record Slot(int priority, long deadline) {}

    private final Map<UUID, Slot> slots = new HashMap<>();
    private final LongSupplier clock;
    /**
     * Starts at -1 so that the first frame, even with sequence 0, is accepted.
     */
    private long sequence = -1L;

    public SupporterPriorityCache(LongSupplier clock) { this.clock = clock; }

    /** Rejects frames with a negative sequence, too many entries or duplicated players. */
    public static void validate(long sequence, List<Entry> entries) {
        if (sequence < 0L || entries.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Invalid supporter presentation");
        }
        HashSet<UUID> seen = new HashSet<>();
        for (Entry entry : entries) {
            if (!seen.add(entry.player())) {
                throw new IllegalArgumentException("Duplicate supporter player");
            }
        }
    }

    /** Clears and replaces in one validated step, so stale or rejected frames cannot erase state. */
    public boolean receive(long nextSequence, List<Entry> entries) {
        validate(nextSequence, entries);
        // Validation runs before the sequence check, so a malformed frame throws even when stale.
        // An equal or older sequence leaves every slot untouched.
        if (nextSequence <= sequence) {
            return false;
        }
        sequence = nextSequence;
        slots.clear();
        long now = clock.getAsLong();
        for (Entry entry : entries) {
            // The lease is converted from milliseconds to clock nanoseconds in long arithmetic.
            // For example, 2500 ms gives a deadline of now + 2_500_000_000.
            slots.put(entry.player(), new Slot(entry.priority(), now + entry.leaseMillis() * 1_000_000L));
        }
        return true;
    }

    public void expire() {
        long now = clock.getAsLong();
        // Comparing the difference against zero, rather than deadline against now, keeps ordering
        // correct if the clock value wraps, as nanoTime-style clocks may. A slot exactly at its
        // deadline counts as expired.
        slots.values().removeIf(slot -> slot.deadline() - now <= 0L);
    }

    public int priority(UUID player) {
        Slot slot = slots.get(player);
        return slot == null ? 0 : slot.priority();
    }

    public <T> Comparator<T> order(Comparator<T> original, Function<T, UUID> identity) {
        // reversed() applies only to the priority key, so higher priorities sort first. Ties,
        // including every player without a slot at priority 0, fall back to original.
        return Comparator.<T>comparingInt(value -> priority(identity.apply(value))).reversed().thenComparing(original);
    }

    /** Clears every cached value and resets the frame sequence. */
    public void clear() {
        slots.clear();
        sequence = -1L;
    }
}
