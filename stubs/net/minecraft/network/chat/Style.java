// Stand-in for Minecraft's text Style: colour and bold only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold)
{
    public static final Style EMPTY = new Style(null, false);

    public Style withBold(Boolean bold)
    {
        // A null bold gives false here, whereas the game's Style keeps null as unset.
        return new Style(color, bold != null && bold);
    }

    public Style withColor(int rgb)
    {
        return new Style(rgb, bold);
    }

    public Style applyFormat(ChatFormatting format)
    {
        if (format == ChatFormatting.BOLD) return withBold(true);
        return format.getColor() == null ? this : withColor(format.getColor());
    }
}
