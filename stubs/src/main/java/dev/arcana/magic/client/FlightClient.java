// Stand-in for Arcana's client flight controls (dev.arcana.magic.client.FlightClient): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.client;

import dev.arcana.magic.server.WindFlight;

public final class FlightClient {
    /** The spell selected on the client's bar. */
    public static String selected = "";

    private FlightClient() {}

    private static String selectedSpell() {
        return selected;
    }

    /** The mana a flight burst costs with the selected spell. */
    public static double burstCost() {
        return WindFlight.ID.equals(selectedSpell()) ? WindFlight.BURST : 0.0;
    }
}
