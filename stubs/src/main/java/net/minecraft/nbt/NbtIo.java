// Stand-in for net.minecraft.nbt.NbtIo: plain, written from Arcana Hub's callers alone.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT files: a root compound with an empty name; the compressed form is gzip. */
public class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream file = Files.newOutputStream(path)) {
            writeCompressed(tag, file);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, out);
        out.flush();
        out.close();
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream file = Files.newInputStream(path)) {
            return readCompressed(file, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(in, accounter);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    /** Null when the file does not exist. */
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, was type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter, 0);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        switch (type) {
            // Charges payload-like byte counts; Minecraft's accounter charges in-memory estimates,
            // so the same quota admits other amounts.
            case Tag.TAG_BYTE: accounter.accountBytes(1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: accounter.accountBytes(4); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: accounter.accountBytes(8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: accounter.accountBytes(4); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: accounter.accountBytes(8); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String text = in.readUTF();
                accounter.accountBytes(2 + text.length());
                return StringTag.valueOf(text);
            }
            case Tag.TAG_INT_ARRAY: {
                int length = in.readInt();
                accounter.accountBytes(4 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int length = in.readInt();
                accounter.accountBytes(5);
                ListTag list = new ListTag();
                // An empty list comes back untyped, so its element type byte is lost and later
                // written as zero; Minecraft keeps the type it read.
                for (int i = 0; i < length; i++) list.add(readPayload(in, elementType, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                accounter.accountBytes(1);
                for (byte child = in.readByte(); child != Tag.TAG_END; child = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(3 + key.length());
                    compound.put(key, readPayload(in, child, accounter, depth + 1));
                }
                return compound;
            }
            // Short, byte-array and long-array tags, which Minecraft reads, fail here with an
            // IOException.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
