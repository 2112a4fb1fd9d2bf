// Stand-in for Minecraft's LongArrayTag: a long[] value (type id 12). It holds the array it was given, not a copy.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class LongArrayTag implements Tag
{
    private final long[] data;

    public LongArrayTag(long[] data)
    {
        this.data = Objects.requireNonNull(data, "data");
    }

    /** The held array itself; writes to it show in this tag. */
    public long[] getAsArray()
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
        return Tag.TAG_LONG_ARRAY;
    }

    @Override
    public LongArrayTag copy()
    {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof LongArrayTag that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0) out.append(',');
            out.append(data[i]).append("L");
        }
        return out.append(']').toString();
    }
}
