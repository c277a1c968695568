// Stand-in for net.minecraft.nbt.StringTag: plain, written from Arcana Hub's callers alone.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(java.util.Objects.requireNonNull(data, "Null string not allowed"));
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public int sizeInBytes() {
        return 2 + data.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag that && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    /** Quoted, with quotes and backslashes escaped. */
    @Override
    public String toString() {
        return quote(data);
    }

    /**
     * Always uses double quotes and escapes them. Minecraft picks single quotes when a double
     * quote comes first, so a"b prints there as 'a"b'.
     */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
