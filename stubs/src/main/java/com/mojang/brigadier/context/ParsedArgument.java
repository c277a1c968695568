// Stand-in for com.mojang.brigadier.context.ParsedArgument: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public StringRange getRange() { return range; }
    public T getResult() { return result; }
}
