// Stand-in for the game's multi-line text area (net.minecraft.client.gui.components.MultiLineEditBox): wrapped, scrollable text typed at its end.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The caret always sits at the end: typing appends, Enter adds a line feed, Backspace removes the last character. */
public class MultiLineEditBox extends AbstractWidget
{
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message)
    {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    /** Limits the value's length, cutting the current value if it is longer. */
    public void setCharacterLimit(int limit)
    {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
        if (value.length() > limit) value = value.substring(0, limit);
    }

    /** Replaces the value, cut to the character limit. */
    public void setValue(String value)
    {
        this.value = value.length() > characterLimit ? value.substring(0, characterLimit) : value;
        scrollAmount = Math.min(scrollAmount, maxScroll());
    }

    public String getValue()
    {
        return value;
    }

    /** Scrolls the text by one line per notch; consumed only when the text is taller than the box. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical)
    {
        if (!visible || maxScroll() == 0) return false;
        scrollAmount = Math.clamp(scrollAmount - vertical * font.lineHeight, 0.0D, maxScroll());
        return true;
    }

    @Override
    public boolean charTyped(char character, int modifiers)
    {
        if (!visible || !isFocused() || character < ' ' || character == 127 || character == '\u00A7') return false;
        insert(Character.toString(character));
        return true;
    }

    /** Enter (257 or 335) adds a line feed and Backspace (259) removes the last character. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        if (!visible || !isFocused()) return false;
        if (key == 257 || key == 335)
        {
            insert("\n");
            return true;
        }
        if (key != 259) return false;
        if (!value.isEmpty()) value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        return true;
    }

    private void insert(String text)
    {
        if (value.length() + text.length() <= characterLimit) value += text;
    }

    private int maxScroll()
    {
        int contentHeight = font.split(Component.literal(value), width - 2 * PADDING).size() * font.lineHeight + 2 * PADDING;
        return Math.max(0, contentHeight - height);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        int left = getX();
        int top = getY();
        graphics.fill(left, top, left + width, top + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, 0xFF000000);
        graphics.enableScissor(left + 1, top + 1, left + width - 1, top + height - 1);
        int lineY = top + PADDING - (int) scrollAmount;
        if (value.isEmpty() && !isFocused())
        {
            graphics.drawString(font, placeholder, left + PADDING, lineY, 0xCCE0E0E0, false);
        }
        else
        {
            int end = left + PADDING;
            for (FormattedCharSequence line : font.split(Component.literal(value), width - 2 * PADDING))
            {
                end = graphics.drawString(font, line, left + PADDING, lineY, 0xFFE0E0E0, false);
                lineY += font.lineHeight;
            }
            if (isFocused()) graphics.fill(end, lineY - font.lineHeight - 1, end + 1, lineY - 1, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        defaultButtonNarrationText(output);
    }
}
