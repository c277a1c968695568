// Stand-in for net.minecraft.commands.SharedSuggestionProvider: plain, written from Arcana Hub's callers alone.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Only online player names are asked of a source here; Minecraft's interface also declares team,
 * level and permission lookups, among others.
 */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /** Whether a candidate fits what was typed: it starts with it, or a part after '_', ':' or '.' does. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int at = 0; at >= 0 && at < candidate.length(); ) {
            if (candidate.startsWith(typed, at)) return true;
            int next = -1;
            for (char c : new char[] {'_', ':', '.'}) {
                int i = candidate.indexOf(c, at);
                if (i >= 0 && (next < 0 || i < next)) next = i;
            }
            at = next < 0 ? -1 : next + 1;
        }
        return false;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }
}
