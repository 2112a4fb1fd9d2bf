// Stand-in for Minecraft's ByteArrayTag: a byte[] value (type id 7). It holds the array it was given, not a copy.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ByteArrayTag implements Tag
{
    private final byte[] data;

    public ByteArrayTag(byte[] data)
    {
        this.data = Objects.requireNonNull(data, "data");
    }

    /** The held array itself; writes to it show in this tag. */
    public byte[] getAsArray()
    {
        return data;
    }

    public int size()
    {
        return data.length;
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy()
    {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ByteArrayTag that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0) out.append(',');
            out.append(data[i]).append("B");
        }
        return out.append(']').toString();
    }
}
