// Stand-in for Minecraft's DoubleTag: an immutable double value (type id 6).
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_DOUBLE;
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
