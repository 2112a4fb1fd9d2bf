// Stand-in for Minecraft's LongTag: an immutable long value (type id 4).
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag
{
    public static LongTag valueOf(long value)
    {
        return new LongTag(value);
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_LONG;
    }

    @Override
    public LongTag copy()
    {
        return this;
    }

    @Override
    public Number getAsNumber()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value + "L";
    }
}
