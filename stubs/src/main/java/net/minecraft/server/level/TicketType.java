// Stand-in for net.minecraft.server.level.TicketType: plain, written from Arcana Hub's callers alone.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    /** A ticket type whose tickets expire after lifespan ticks (0: never). */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return create(name, comparator, 0); }

    public Comparator<T> getComparator() { return comparator; }
    public long timeout() { return timeout; }
    @Override public String toString() { return name; }
}
