// Stand-in for Minecraft's ShortTag: an immutable short value (type id 2).
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_SHORT;
    }

    @Override
    public Number getAsNumber()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value + "s";
    }
}
