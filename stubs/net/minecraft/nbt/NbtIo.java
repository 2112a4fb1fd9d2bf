// Stand-in for Minecraft's NbtIo: reads and writes a root CompoundTag in the binary NBT layout, optionally gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Layout, all big-endian: the root is type byte 10, an empty name, then the compound payload.
 * Names and strings are an unsigned short length and modified UTF-8 (DataOutput.writeUTF).
 * A compound payload is entries of type byte, name, payload, closed by a TAG_END byte. A list
 * payload is the element type byte, an int count and the payloads. An array payload is an int
 * count and the elements. Numbers are written as DataOutput writes them.
 *
 * Damaged input (bad gzip data or checksum, truncation, an unknown type id, a negative length,
 * malformed UTF-8, a root that is not a compound, bytes after the root in a compressed file)
 * throws IOException. Passing the NbtAccounter quota or depth throws NbtAccounterException, a
 * RuntimeException.
 */
public final class NbtIo
{
    /** First allocation for an array read; larger arrays grow as their bytes actually arrive. */
    private static final int CHUNK = 1 << 16;

    private NbtIo()
    {
    }

    /** Writes the gzipped root to path, creating or replacing the file. */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException
    {
        try (OutputStream file = Files.newOutputStream(path))
        {
            writeCompressed(tag, file);
        }
    }

    /** Writes the gzipped root to out, then closes out. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException
    {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out))))
        {
            write(tag, data);
        }
    }

    /** Reads a gzipped root from path; see the class comment for the exceptions. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException
    {
        try (InputStream file = Files.newInputStream(path))
        {
            return readCompressed(file, accounter);
        }
    }

    /**
     * Reads a gzipped root from in, then closes in. The stream is read to its end, so a wrong
     * gzip checksum or a missing gzip trailer is noticed; data after the root is an error.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException
    {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))))
        {
            CompoundTag root = read(data, accounter);
            if (data.read() != -1) throw new IOException("Unexpected data after the NBT root compound");
            return root;
        }
    }

    /** Writes the root, uncompressed: type byte 10, an empty name, the payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException
    {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** Reads an uncompressed root with no byte quota. */
    public static CompoundTag read(DataInput in) throws IOException
    {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    /** Reads an uncompressed root; the root's name is read and dropped. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException
    {
        accounter.accountBytes(1);
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("NBT root is type " + type + ", not a compound");
        readString(in, accounter);
        return (CompoundTag) readPayload(type, in, accounter);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException
    {
        switch (tag)
        {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t ->
            {
                out.writeInt(t.size());
                out.write(t.getAsArray());
            }
            case IntArrayTag t ->
            {
                out.writeInt(t.size());
                for (int value : t.getAsArray()) out.writeInt(value);
            }
            case LongArrayTag t ->
            {
                out.writeInt(t.size());
                for (long value : t.getAsArray()) out.writeLong(value);
            }
            case ListTag t ->
            {
                out.writeByte(t.getElementType());
                out.writeInt(t.size());
                for (Tag element : t) writePayload(element, out);
            }
            case CompoundTag t ->
            {
                for (String key : t.getAllKeys())
                {
                    Tag value = t.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write NBT tag " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException
    {
        switch (type)
        {
            case Tag.TAG_BYTE:
                accounter.accountBytes(1);
                return new ByteTag(in.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(2);
                return new ShortTag(in.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(4);
                return new IntTag(in.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(8);
                return new LongTag(in.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(4);
                return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(8);
                return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(readString(in, accounter));
            case Tag.TAG_BYTE_ARRAY:
                return new ByteArrayTag(readBytes(in, readLength(in, accounter, 1)));
            case Tag.TAG_INT_ARRAY:
                return new IntArrayTag(readInts(in, readLength(in, accounter, 4)));
            case Tag.TAG_LONG_ARRAY:
                return new LongArrayTag(readLongs(in, readLength(in, accounter, 8)));
            case Tag.TAG_LIST:
                return readList(in, accounter);
            case Tag.TAG_COMPOUND:
                return readCompound(in, accounter);
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static ListTag readList(DataInput in, NbtAccounter accounter) throws IOException
    {
        accounter.pushDepth();
        accounter.accountBytes(1);
        byte type = in.readByte();
        if (type < Tag.TAG_END || type > Tag.TAG_LONG_ARRAY) throw new IOException("Unknown NBT list element type " + type);
        accounter.accountBytes(4);
        int count = in.readInt();
        if (count < 0) throw new IOException("Negative NBT list length " + count);
        if (type == Tag.TAG_END && count > 0) throw new IOException("NBT list of " + count + " TAG_END elements");
        ListTag list = new ListTag();
        for (int i = 0; i < count; i++) list.add(readPayload(type, in, accounter));
        accounter.popDepth();
        return list;
    }

    private static CompoundTag readCompound(DataInput in, NbtAccounter accounter) throws IOException
    {
        accounter.pushDepth();
        CompoundTag compound = new CompoundTag();
        while (true)
        {
            accounter.accountBytes(1);
            byte type = in.readByte();
            if (type == Tag.TAG_END) break;
            if (type < Tag.TAG_END || type > Tag.TAG_LONG_ARRAY) throw new IOException("Unknown NBT tag type " + type);
            String name = readString(in, accounter);
            compound.put(name, readPayload(type, in, accounter));
        }
        accounter.popDepth();
        return compound;
    }

    /** Reads an unsigned short length and that many bytes of modified UTF-8, accounting both first. */
    private static String readString(DataInput in, NbtAccounter accounter) throws IOException
    {
        accounter.accountBytes(2);
        int length = in.readUnsignedShort();
        accounter.accountBytes(length);
        byte[] encoded = new byte[length + 2];
        encoded[0] = (byte) (length >> 8);
        encoded[1] = (byte) length;
        in.readFully(encoded, 2, length);
        return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(encoded)));
    }

    /** Reads an array's int count and accounts count elements of elementBytes each. */
    private static int readLength(DataInput in, NbtAccounter accounter, int elementBytes) throws IOException
    {
        accounter.accountBytes(4);
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT array length " + length);
        accounter.accountBytes(length, elementBytes);
        return length;
    }

    private static byte[] readBytes(DataInput in, int length) throws IOException
    {
        byte[] data = new byte[Math.min(length, CHUNK)];
        int filled = 0;
        while (true)
        {
            in.readFully(data, filled, data.length - filled);
            filled = data.length;
            if (filled == length) return data;
            data = Arrays.copyOf(data, (int) Math.min(length, 2L * filled));
        }
    }

    private static int[] readInts(DataInput in, int length) throws IOException
    {
        int[] data = new int[Math.min(length, CHUNK)];
        for (int i = 0; i < length; i++)
        {
            if (i == data.length) data = Arrays.copyOf(data, (int) Math.min(length, 2L * i));
            data[i] = in.readInt();
        }
        return data;
    }

    private static long[] readLongs(DataInput in, int length) throws IOException
    {
        long[] data = new long[Math.min(length, CHUNK)];
        for (int i = 0; i < length; i++)
        {
            if (i == data.length) data = Arrays.copyOf(data, (int) Math.min(length, 2L * i));
            data[i] = in.readLong();
        }
        return data;
    }
}
