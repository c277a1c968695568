/*
 * Temporarily grants the wind and cosmic flight spells into a mutable View of a player's spell
 * data, and later undoes only what it installed. The constructor checks each requested tier, saves
 * the spell's values before and after the install as a Change, and records any slot it filled.
 * restore reverts a value only while it still equals the installed one, so edits made in between
 * survive. forms turns supplied lobby spells into the tier map the constructor takes, and
 * earnedTier maps the installed ascension back to the earlier one.
 */
package dev.pelderex.arcanahub.supporter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class FlightLoan {
  public static final String WIND = "arcana:wind_flight";
  public static final String COSMIC = "arcana:cosmic_flight";

  public record View(
      Set<String> spells,
      Map<String, Integer> mastery,
      Map<String, Integer> ascensions,
      Map<String, Integer> forms,
      String[] slots) {
    /**
     * Builds new sets and maps and clones the slot array, so edits to the copy leave this view's
     * collections alone; the Integer and String elements themselves are shared.
     */
    public View copy() {
      return new View(
          new LinkedHashSet<>(spells),
          new LinkedHashMap<>(mastery),
          new LinkedHashMap<>(ascensions),
          new LinkedHashMap<>(forms),
          slots.clone());
    }
  }

  private record Values(boolean known, Integer mastery, Integer ascension, Integer form) {
    static Values of(View view, String id) {
      return new Values(
          view.spells.contains(id),
          view.mastery.get(id),
          view.ascensions.get(id),
          view.forms.get(id));
    }
  }

  private record Change(Values before, Values installed) {}

  private final Map<String, Change> spells = new LinkedHashMap<>();
  private final Map<Integer, String> slots = new LinkedHashMap<>();

  /**
   * Wind flight form master gives tier 1 and maximum gives tier 2, and cosmic flight form base
   * gives tier 0; any other id or form is dropped. putIfAbsent keeps the first valid entry per id,
   * so wind master followed by wind maximum yields tier 1.
   */
  public static Map<String, Integer> forms(List<SupporterEntitlement.LobbySpell> supplied) {
    var result = new LinkedHashMap<String, Integer>();
    for (var spell : supplied) {
      var tier = WIND.equals(spell.id())
          ? switch (spell.form()) {
              case "master" -> 1;
              case "maximum" -> 2;
              default -> -1;
            }
          : COSMIC.equals(spell.id()) && "base".equals(spell.form()) ? 0 : -1;
      if (tier >= 0) result.putIfAbsent(spell.id(), tier);
    }
    return Map.copyOf(result);
  }

  public FlightLoan(View view, Map<String, Integer> requested) {
    for (var id : List.of(WIND, COSMIC)) {
      var tier = requested.get(id);
      // Skips ids with no request and tiers outside the accepted set: wind takes only 1 or 2,
      // cosmic only 0.
      if (tier == null
          || WIND.equals(id) && tier != 1 && tier != 2
          || COSMIC.equals(id) && tier != 0) continue;
      // Captured before any mutation, so restore knows what to put back.
      var before = Values.of(view, id);
      view.spells.add(id);
      if (WIND.equals(id)) {
        // Mastery is raised to at least 10000, and a higher existing value is kept.
        view
            .mastery
            .put(
                id,
                Math.max(10000, view.mastery.getOrDefault(id, 0)));
      }
      var previousTop = view.ascensions.getOrDefault(id, 0);
      // A missing form entry means the spell sits at its top ascension, so the form defaults to
      // the previous top.
      var previousForm = view.forms.getOrDefault(id, previousTop);
      var top = Math.max(tier, previousTop);
      var form = Math.max(tier, previousForm);
      if (top > previousTop) {
        view.ascensions.put(id, top);
      }
      // A form entry is stored only when it is below the top. Example: previous top 2, stored form
      // 0, tier 1 gives top 2 and form 1, so 1 is stored; with no earlier data, tier 1 gives top 1
      // and form 1, so no entry is kept.
      if (form < top) {
        view.forms.put(id, form);
      } else {
        view.forms.remove(id);
      }
      spells.put(id, new Change(before, Values.of(view, id)));
      // A spell already in a slot is left there; otherwise it takes the first null or blank slot,
      // and if none is free no slot is recorded.
      if (Arrays.stream(view.slots).noneMatch(id::equals)) {
        for (var at = 0; at < view.slots.length; at++) {
          if (view.slots[at] == null || view.slots[at].isBlank()) {
            slots.put(at, id);
            view.slots[at] = id;
            break;
          }
        }
      }
    }
  }

  public Set<String> spells() {
    return Set.copyOf(spells.keySet());
  }

  public boolean contains(String spell) {
    return spells.containsKey(spell);
  }

  /**
   * If current equals the installed ascension (null counted as 0), returns the ascension from
   * before the loan (null as 0); otherwise returns current unchanged. With installed 2 and before
   * 0, current 2 gives 0 and current 3 gives 3.
   */
  public int earnedTier(String spell, int current) {
    var change = spells.get(spell);
    if (change == null) return current;
    return Objects.equals(
            current,
            change.installed.ascension == null ? 0 : change.installed.ascension)
        ? (change.before.ascension == null ? 0 : change.before.ascension)
        : current;
  }

  public void restore(View view) {
    spells.forEach((id, change) -> {
      // Spells unknown before the loan are forgotten, and every slot holding them is blanked.
      if (!change.before.known) {
        view.spells.remove(id);
        for (var at = 0; at < view.slots.length; at++) {
          if (id.equals(view.slots[at])) view.slots[at] = "";
        }
      }
      restore(view.mastery, id, change.before.mastery, change.installed.mastery);
      restore(view.ascensions, id, change.before.ascension, change.installed.ascension);
      restore(view.forms, id, change.before.form, change.installed.form);
    });
    // Slots the loan filled are blanked only if they are in range and still hold the loaned spell.
    slots.forEach((at, id) -> {
      if (at < view.slots.length && id.equals(view.slots[at])) view.slots[at] = "";
    });
  }

  private static void restore(
      Map<String, Integer> values, String id, Integer before, Integer installed) {
    // Reverts only when the value is unchanged since the install; an installed null matches an
    // absent key, and a null before value removes the entry.
    if (Objects.equals(values.get(id), installed)) {
      if (before == null) {
        values.remove(id);
      } else {
        values.put(id, before);
      }
    }
  }
}
