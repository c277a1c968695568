// Stand-in for com.mojang.brigadier.Message: plain, written from Arcana Hub's callers alone.
package com.mojang.brigadier;

public interface Message {
    String getString();

    static Message of(String text) { return () -> text; }
}
