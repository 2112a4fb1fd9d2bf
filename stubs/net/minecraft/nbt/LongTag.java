// Stand-in for Minecraft's LongTag: an immutable long value (type id 4).
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_LONG;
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
