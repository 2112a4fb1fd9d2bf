// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with length-capped UTF strings.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes go to one stream and reads come from a snapshot taken at the first read, so bytes written
 * after any read are never read back, unlike the game's buffer, where reads and writes share one
 * Netty buffer.
 */
public class FriendlyByteBuf
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int read;

    public void writeVarInt(int value)
    {
        while ((value & ~0x7F) != 0)
        {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public int readVarInt()
    {
        int value = 0;
        for (int shift = 0; ; shift += 7)
        {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private int readByte()
    {
        flip();
        if (read >= in.length) throw new IndexOutOfBoundsException("No more bytes to read");
        return in[read++] & 0xFF;
    }

    private void flip()
    {
        if (in == null) in = out.toByteArray();
    }

    /** Writes a string of at most maxLength characters; a longer one fails. */
    public FriendlyByteBuf writeUtf(String text, int maxLength)
    {
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    /** Reads a string, failing when it is longer than maxLength characters. */
    public String readUtf(int maxLength)
    {
        int size = readVarInt();
        if (size > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + size + " > " + maxLength * 3 + ")");
        flip();
        if (size < 0 || read + size > in.length) throw new IndexOutOfBoundsException("Not enough bytes for a string");
        String text = new String(in, read, size, StandardCharsets.UTF_8);
        read += size;
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
