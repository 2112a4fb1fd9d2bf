// Stand-in for Minecraft's FloatTag: an immutable float value (type id 5).
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_FLOAT;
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
