/*
 * Holds supporter name colors received as numbered snapshots, each entry usable only for a short
 * lease measured against an injected clock read in nanoseconds. receive replaces the whole table
 * when a snapshot's sequence is newer than the last one accepted. color drops an expired entry
 * when it is looked up. clear resets both the table and the sequence, so the next valid snapshot
 * is accepted whatever its number.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class SupporterColorCache {
    public static final int MAX_PLAYERS = 1024;
    public static final int MAX_LEASE_MILLIS = 2500;

    public record Entry(UUID player, int color, int leaseMillis) {
        public Entry {
            // Rejects the nil UUID, colors outside 24-bit RGB (0 to 0xFFFFFF) and leases outside
            // 1..MAX_LEASE_MILLIS.
            if (player == null || player.equals(new UUID(0, 0)) || color < 0 || color > 0xFFFFFF
                    || leaseMillis < 1 || leaseMillis > MAX_LEASE_MILLIS)
                throw new IllegalArgumentException("Invalid supporter color");
        }
    }

    private record Slot(int color, long deadline) {}

    private final LongSupplier clock;
    private final Map<UUID, Slot> slots = new HashMap<>();
    private long sequence = -1;

    public SupporterColorCache(LongSupplier clock) {
        this.clock = clock;
    }

    public static void validate(long sequence, List<Entry> entries) {
        if (sequence < 0 || entries.size() > MAX_PLAYERS)
            throw new IllegalArgumentException("Invalid supporter colors");
        HashSet<UUID> seen = new HashSet<>();
        for (Entry entry : entries) if (!seen.add(entry.player()))
            throw new IllegalArgumentException("Duplicate supporter color");
    }

    public boolean receive(long next, List<Entry> entries) {
        validate(next, entries);
        // Older or repeated snapshots are ignored; sequence starts at -1 so a first snapshot
        // numbered 0 is still accepted.
        if (next <= sequence) return false;
        sequence = next;
        slots.clear();
        long now = clock.getAsLong();
        for (Entry entry : entries) slots.put(entry.player(),
                new Slot(entry.color(), now + entry.leaseMillis() * 1_000_000L));
        return true;
    }

    public Integer color(UUID player) {
        Slot slot = slots.get(player);
        if (slot == null) return null;
        // Subtracting before comparing keeps this correct if the clock wraps; e.g. a 2500 ms lease
        // received at now=0 has deadline 2_500_000_000 and expires once the clock reaches it.
        if (slot.deadline() - clock.getAsLong() <= 0) {
            slots.remove(player);
            return null;
        }
        return slot.color();
    }

    public void clear() {
        slots.clear();
        sequence = -1;
    }
}
