// Stand-in for the game's widget base (net.minecraft.client.gui.components.AbstractWidget): bounds, message, state and rendering hooks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget
{
    protected int width;
    protected int height;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget when it is visible; the mouse position decides whether it is hovered. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /** Narrates the message as the title. */
    protected void defaultButtonNarrationText(NarrationElementOutput output)
    {
        output.add(NarratedElementType.TITLE, message);
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getHeight()
    {
        return height;
    }

    public Component getMessage()
    {
        return message;
    }

    public void setMessage(Component message)
    {
        this.message = message;
    }

    public Tooltip getTooltip()
    {
        return tooltip;
    }

    public void setTooltip(Tooltip tooltip)
    {
        this.tooltip = tooltip;
    }

    public boolean isFocused()
    {
        return focused;
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
    }

    /** Whether the mouse was over the widget at its last render. */
    public boolean isHovered()
    {
        return isHovered;
    }

    public boolean isHoveredOrFocused()
    {
        return isHovered || focused;
    }

    /** An active, visible widget containing the point. */
    public boolean isMouseOver(double mouseX, double mouseY)
    {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click (button 0) on an active, visible widget runs onClick and is consumed. */
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY)
    {
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical)
    {
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        return false;
    }

    public boolean charTyped(char character, int modifiers)
    {
        return false;
    }
}
