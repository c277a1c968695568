// Stand-in for com.mojang.brigadier.suggestion.Suggestions: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = list;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.at(0), List.of()));
    }

    /** All suggestions of several builders, sorted by text, without duplicates. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<Suggestion> merged = new ArrayList<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestions s : all) {
            for (Suggestion one : s.list) {
                if (seen.add(one.range().start() + ":" + one.text())) merged.add(one);
                start = Math.min(start, one.range().start());
                end = Math.max(end, one.range().end());
            }
        }
        // Empty here sits at the input's end; the library's empty result sits at 0.
        if (merged.isEmpty()) return new Suggestions(StringRange.at(input.length()), List.of());
        merged.sort((a, b) -> a.text().compareToIgnoreCase(b.text()));
        // Ranges are left as they are; the library widens each to the merged range.
        return new Suggestions(new StringRange(start, end), List.copyOf(merged));
    }

    @Override public String toString() { return list.stream().map(Suggestion::text).toList().toString(); }
}
