// Stand-in for the game's FormattedCharSequence (net.minecraft.util): one line of styled text, as runs of text and style.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(List<Run> runs)
{
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence(List.of());

    /** A stretch of text sharing one style. */
    public record Run(String text, Style style)
    {
    }

    public FormattedCharSequence
    {
        runs = List.copyOf(runs);
    }

    public static FormattedCharSequence forward(String text, Style style)
    {
        return new FormattedCharSequence(List.of(new Run(text, style)));
    }

    /** The plain text of the line. */
    public String getString()
    {
        StringBuilder out = new StringBuilder();
        for (Run run : runs) out.append(run.text());
        return out.toString();
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
