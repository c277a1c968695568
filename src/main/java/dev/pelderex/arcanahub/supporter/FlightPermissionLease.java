/*
 * Holds a short flight permission bound to one connection and player. accept takes a strictly
 * newer sequence number and, for wind, opens a window of up to MAX_MILLIS. active reports whether
 * that window is still open for the same connection and player; a different connection or player
 * resets the state first.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.UUID;

public final class FlightPermissionLease {
  public static final int MAX_MILLIS = 2_500;
  private Object connection;
  private UUID player;
  private long sequence = -1L, received;
  private long duration;

  public synchronized boolean accept(
      Object current, UUID self, UUID target, long next, boolean wind, int millis, long now) {
    if (current == null
        || self == null
        || !self.equals(target)
        || next < 0
        || millis < 0
        || millis > MAX_MILLIS
        || wind && millis == 0) return false;
    if (connection != current || !self.equals(player)) {
      clear();
      connection = current;
      player = self;
    }
    // Duplicate or older sequence numbers are refused; after a reset any non-negative one is
    // accepted.
    if (next <= sequence) return false;
    sequence = next;
    received = now;
    // Non-wind leases store zero duration, so active returns false for them; wind millis are
    // scaled by 1,000,000 to match the units of now.
    duration = wind ? millis * 1_000_000L : 0L;
    return true;
  }

  public synchronized boolean active(Object current, UUID self, long now) {
    // A negative age, where now is before received, counts as inactive.
    var age = now - received;
    return connection != null
        && connection == current
        && player.equals(self)
        && duration > 0
        && age >= 0
        && age < duration;
  }

  public synchronized void clear() {
    connection = null;
    player = null;
    sequence = -1L;
    received = 0L;
    duration = 0L;
  }
}
