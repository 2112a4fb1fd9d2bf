// Stand-in for Minecraft's IntTag: an immutable int value (type id 3).
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_INT;
    }

    @Override
    public Number getAsNumber()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return Integer.toString(value);
    }
}
