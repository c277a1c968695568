/*
 * Picks one anchor per owner and decides when that selection applies.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class SpatialAnchorSelection {
  public record Anchor(String dimension, long position, UUID owner) {}

  private static final Comparator<Anchor> ORDER =
      Comparator.comparing(Anchor::dimension).thenComparingLong(Anchor::position);

  private SpatialAnchorSelection() {}

  /**
   * Sorting by dimension, then position, makes each owner keep their lowest-ordered anchor
   * whatever the input order is; Map.copyOf throws on a null owner.
   */
  public static Map<UUID, Anchor> keepers(Collection<Anchor> anchors) {
    var result = new LinkedHashMap<UUID, Anchor>();
    anchors.stream()
        .sorted(ORDER)
        .forEach(anchor -> result.putIfAbsent(anchor.owner(), anchor));
    return Map.copyOf(result);
  }

  public static boolean eligible(
      int maximum, boolean offline, boolean online, boolean disabled) {
    // Applies only when the maximum is exactly 1, the feature is not disabled, and offline or
    // online use is enabled.
    return maximum == 1 && !disabled && (offline || online);
  }
}
