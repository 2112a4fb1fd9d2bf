// Stand-in for Minecraft's IntArrayTag: a int[] value (type id 11). It holds the array it was given, not a copy.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class IntArrayTag implements Tag
{
    private final int[] data;

    public IntArrayTag(int[] data)
    {
        this.data = Objects.requireNonNull(data, "data");
    }

    /** The held array itself; writes to it show in this tag. */
    public int[] getAsArray()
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
        return Tag.TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy()
    {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof IntArrayTag that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0) out.append(',');
            out.append(data[i]).append("");
        }
        return out.append(']').toString();
    }
}
