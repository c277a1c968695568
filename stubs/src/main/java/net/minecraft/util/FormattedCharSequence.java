// Stand-in for net.minecraft.util.FormattedCharSequence: plain, written from Arcana Hub's callers alone.
package net.minecraft.util;

/** One laid-out line of text; the stand-in keeps its plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("");

    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
