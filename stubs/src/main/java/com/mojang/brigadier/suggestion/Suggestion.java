// Stand-in for com.mojang.brigadier.suggestion.Suggestion: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** The input with this suggestion put in its place. */
    public String apply(String input) {
        return input.substring(0, Math.min(range.start(), input.length())) + text
            + (range.end() < input.length() ? input.substring(range.end()) : "");
    }
}
