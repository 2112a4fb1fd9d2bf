// Stand-in for Minecraft's StringTag: an immutable, non-null text value (type id 8).
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String value) implements Tag
{
    public StringTag
    {
        Objects.requireNonNull(value, "value");
    }

    public String getAsString()
    {
        return value;
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_STRING;
    }

    @Override
    public StringTag copy()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return quote(value);
    }

    /** The text in double quotes, with backslashes and double quotes escaped. */
    static String quote(String text)
    {
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"').toString();
    }
}
