// Stand-in for the game's one-line text field (net.minecraft.client.gui.components.EditBox): a value typed at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** The caret always sits at the end of the value: typing appends and Backspace removes the last character. */
public class EditBox extends AbstractWidget
{
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    /** Kept for fidelity; boxes here are always editable. */
    private int textColorUneditable = 0xFF707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message)
    {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Limits the value's length, cutting the current value if it is longer. */
    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength));
    }

    /** Replaces the value, cut to the maximum length, and tells the responder. */
    public void setValue(String value)
    {
        changeValue(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String getValue()
    {
        return value;
    }

    public void setBordered(boolean bordered)
    {
        this.bordered = bordered;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setTextColorUneditable(int color)
    {
        textColorUneditable = color;
    }

    /** A focused, visible box appends a printable character that fits the maximum length. */
    @Override
    public boolean charTyped(char character, int modifiers)
    {
        if (!visible || !isFocused() || character < ' ' || character == 127 || character == '\u00A7') return false;
        if (value.length() < maxLength) changeValue(value + character);
        return true;
    }

    /** Backspace (259) removes the last character of a focused, visible box. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        if (!visible || !isFocused() || key != 259) return false;
        if (!value.isEmpty()) changeValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    private void changeValue(String next)
    {
        value = next;
        if (responder != null) responder.accept(value);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        int left = getX();
        int top = getY();
        if (bordered)
        {
            graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(left, top, left + width, top + height, 0xFF000000);
        }
        int textX = bordered ? left + 4 : left;
        int textY = bordered ? top + (height - 8) / 2 : top;
        int room = bordered ? width - 8 : width;
        // The end of the value stays in view, as the caret is there.
        String shown = value;
        while (!shown.isEmpty() && font.width(shown) > room - 1) shown = shown.substring(shown.offsetByCodePoints(0, 1));
        int end = graphics.drawString(font, shown, textX, textY, textColor, true);
        if (isFocused()) graphics.fill(end, textY - 1, end + 1, textY + 9, 0xFFD0D0D0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        defaultButtonNarrationText(output);
    }
}
