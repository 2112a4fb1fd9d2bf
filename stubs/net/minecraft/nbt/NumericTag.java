// Stand-in for Minecraft's NumericTag: the six number tags (byte, short, int, long, float, double).
package net.minecraft.nbt;

public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag
{
    Number getAsNumber();

    default byte getAsByte()
    {
        return getAsNumber().byteValue();
    }

    default short getAsShort()
    {
        return getAsNumber().shortValue();
    }

    default int getAsInt()
    {
        return getAsNumber().intValue();
    }

    default long getAsLong()
    {
        return getAsNumber().longValue();
    }

    default float getAsFloat()
    {
        return getAsNumber().floatValue();
    }

    default double getAsDouble()
    {
        return getAsNumber().doubleValue();
    }
}
