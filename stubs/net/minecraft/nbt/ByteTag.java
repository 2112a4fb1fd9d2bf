// Stand-in for Minecraft's ByteTag: an immutable byte value (type id 1).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag
{
    public static ByteTag valueOf(byte value)
    {
        return new ByteTag(value);
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_BYTE;
    }

    @Override
    public ByteTag copy()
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
        return value + "b";
    }
}
