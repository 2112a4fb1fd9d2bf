// Stand-in for Minecraft's FloatTag: an immutable float value (type id 5).
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag
{
    public static FloatTag valueOf(float value)
    {
        return new FloatTag(value);
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_FLOAT;
    }

    @Override
    public FloatTag copy()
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
        return value + "f";
    }
}
