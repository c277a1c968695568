// Stand-in for Arcana's client titles (dev.arcana.magic.titles.client.TitlesClient): plain, written from Arcana Hub's callers alone.
package dev.arcana.magic.titles.client;

import java.util.Comparator;

import net.minecraft.client.multiplayer.PlayerInfo;

public final class TitlesClient {
    /** The tab list's order: by name, ignoring case. */
    public static final Comparator<PlayerInfo> ORDER =
            Comparator.comparing((PlayerInfo info) -> info.getProfile().getName(), String.CASE_INSENSITIVE_ORDER);

    private TitlesClient() {}
}
