// Stand-in for Minecraft's EndTag: the marker that closes a compound (type id 0); never stored as a value.
package net.minecraft.nbt;

public final class EndTag implements Tag
{
    public static final EndTag INSTANCE = new EndTag();

    private EndTag()
    {
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_END;
    }

    @Override
    public EndTag copy()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "END";
    }
}
