// Stand-in for net.minecraft.nbt.Tag: plain, written from Arcana Hub's callers alone.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; ids are the binary type bytes NbtIo writes. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    /** The value's text: a string's own text, a number's digits, SNBT for containers. */
    String getAsString();

    /** Bytes of the binary payload (without name and type byte). */
    int sizeInBytes();

    /** Writes the binary payload (without name and type byte). */
    void write(DataOutput out) throws IOException;
}
