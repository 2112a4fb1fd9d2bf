// Stand-in for Minecraft's DoubleTag: an immutable double value (type id 6).
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag
{
    public static DoubleTag valueOf(double value)
    {
        return new DoubleTag(value);
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy()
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
        return value + "d";
    }
}
