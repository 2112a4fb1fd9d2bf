// Stand-in for Minecraft's ByteTag: an immutable byte value (type id 1).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag
{
    @Override
    public byte getId()
    {
        return Tag.TAG_BYTE;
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
