// Stand-in for net.minecraft.network.chat.contents.PlainTextContents: plain, written from Arcana Hub's callers alone.
package net.minecraft.network.chat.contents;

public interface PlainTextContents extends net.minecraft.network.chat.ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    @Override
    default String render() {
        return text();
    }

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }
}
