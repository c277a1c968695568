// Stand-in for com.mojang.brigadier.exceptions.BuiltInExceptions: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** The parser's own errors, each a fresh type carrying its text. */
public final class BuiltInExceptions {
    private BuiltInExceptions() {}

    /**
     * Every call makes a new type, so two errors of one kind never share one; the library reuses
     * one instance per kind.
     */
    public static SimpleCommandExceptionType of(String text) { return new SimpleCommandExceptionType(Message.of(text)); }

    public static SimpleCommandExceptionType expected(String what) { return of("Expected " + what); }

    public static SimpleCommandExceptionType invalid(String what, String found) { return of("Invalid " + what + " '" + found + "'"); }

    public static SimpleCommandExceptionType tooSmall(String what, Object min, Object found) {
        return of(what + " must not be less than " + min + ", found " + found);
    }

    public static SimpleCommandExceptionType tooBig(String what, Object max, Object found) {
        return of(what + " must not be more than " + max + ", found " + found);
    }

    public static SimpleCommandExceptionType unknownCommand() { return of("Unknown or incomplete command"); }

    public static SimpleCommandExceptionType unknownArgument() { return of("Incorrect argument for command"); }

    public static SimpleCommandExceptionType expectedSeparator() {
        return of("Expected whitespace to end one argument, but found trailing data");
    }
}
