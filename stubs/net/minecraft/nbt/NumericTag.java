// Stand-in for Minecraft's NumericTag: the six number tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag
{
    Number getAsNumber();

    /** A number tag is immutable, so its copy is itself. */
    @Override
    default NumericTag copy()
    {
        return this;
    }

    default byte getAsByte()
    {
        return getAsNumber().byteValue();
    }

    default int getAsInt()
    {
        return getAsNumber().intValue();
    }

    default long getAsLong()
    {
        return getAsNumber().longValue();
    }
}
