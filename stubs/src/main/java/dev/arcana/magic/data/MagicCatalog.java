// Stand-in for Arcana's spell catalog (dev.arcana.magic.data.MagicCatalog): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Arcana's spells and tomes by id. */
public final class MagicCatalog {
    public static final MagicCatalog INSTANCE = new MagicCatalog();

    public enum Rank {
        NOVICE("Novice"), ADEPT("Adept"), EXPERT("Expert"), MASTER("Master"), GOD("God");

        private final String label;

        Rank(String label) { this.label = label; }

        public String label() { return label; }
    }

    /** A spell; an ability starts through AbilityManager, a passive is kept up (and paid for) while it lasts. */
    public record Spell(String id, String name, Rank rank, int cost, int cooldown, boolean ability, boolean passive) {}

    /** A tome (spell book) and the spells reading it teaches. */
    public record Tome(String id, List<String> spells) {}

    /** The catalog's contents, as SpellBooks reads them. */
    public record Data(Map<String, Spell> spells, Map<String, Tome> tomes) {}

    private final Data data = new Data(new LinkedHashMap<>(), new LinkedHashMap<>());

    private MagicCatalog() {
        spell(new Spell("arcana:air_dash", "Air Dash", Rank.ADEPT, 10, 40, true, false));
        spell(new Spell("arcana:wind_flight", "Wind Flight", Rank.EXPERT, 20, 0, false, true));
        spell(new Spell("arcana:cosmic_flight", "Cosmic Flight", Rank.MASTER, 40, 0, false, true));
        spell(new Spell("arcana:spatial_anchor", "Spatial Anchor", Rank.EXPERT, 30, 100, false, false));
        spell(new Spell("arcana:fireball", "Fireball", Rank.NOVICE, 5, 10, false, false));
        spell(new Spell("arcana:genesis", "Genesis", Rank.GOD, 100, 1200, false, false));
        tome("arcana:tome_of_winds", "arcana:air_dash", "arcana:wind_flight");
        tome("arcana:tome_of_stars", "arcana:cosmic_flight");
        tome("arcana:tome_of_embers", "arcana:fireball", "arcana:spatial_anchor");
        tome("arcana:book_god", "arcana:genesis");
    }

    private void spell(Spell spell) { data.spells().put(spell.id(), spell); }

    private void tome(String id, String... spells) { data.tomes().put(id, new Tome(id, List.of(spells))); }

    public Spell spell(String id) { return data.spells().get(id); }

    public Tome tome(String id) { return data.tomes().get(id); }

    public Data data() { return data; }
}
