// Stand-in for the game's screen base (net.minecraft.client.gui.screens.Screen): window size, widgets, input dispatch and rendering.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen
{
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title)
    {
        this.title = title;
    }

    public Component getTitle()
    {
        return title;
    }

    /** Called by Minecraft.setScreen: takes the client, its font and the window size, drops the widgets and runs init(). */
    public void init(Minecraft minecraft, int width, int height)
    {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    /** Where a screen adds its widgets. */
    protected void init()
    {
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> children()
    {
        return Collections.unmodifiableList(widgets);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget)
    {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets()
    {
        widgets.clear();
    }

    /** Paints the background, then every widget, then the tooltip of the widget under the mouse. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) widget.render(graphics, mouseX, mouseY, partialTick);
        AbstractWidget hovered = null;
        for (AbstractWidget widget : widgets) if (widget.visible && widget.isHovered() && widget.getTooltip() != null) hovered = widget;
        if (hovered != null) graphics.renderTooltip(font, hovered.getTooltip().toCharSequence(minecraft), mouseX, mouseY);
    }

    /** Dims the window behind the screen. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    public void tick()
    {
    }

    public boolean isPauseScreen()
    {
        return true;
    }

    /** Closes the screen through the client. */
    public void onClose()
    {
        if (minecraft != null) minecraft.setScreen(null);
    }

    /** Called when the client replaces or closes this screen. */
    public void removed()
    {
    }

    /** The first widget taking a click gets the focus, and the others lose it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        for (AbstractWidget widget : List.copyOf(widgets))
        {
            if (!widget.mouseClicked(mouseX, mouseY, button)) continue;
            for (AbstractWidget other : widgets) if (other != widget) other.setFocused(false);
            widget.setFocused(true);
            return true;
        }
        return false;
    }

    /** Goes to the widget under the mouse. */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical)
    {
        for (AbstractWidget widget : List.copyOf(widgets))
        {
            if (widget.isMouseOver(mouseX, mouseY)) return widget.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        return false;
    }

    /** Escape (256) closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        if (key == 256)
        {
            onClose();
            return true;
        }
        AbstractWidget focused = focused();
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    /** Goes to the focused widget. */
    public boolean charTyped(char character, int modifiers)
    {
        AbstractWidget focused = focused();
        return focused != null && focused.charTyped(character, modifiers);
    }

    private AbstractWidget focused()
    {
        for (AbstractWidget widget : widgets) if (widget.isFocused()) return widget;
        return null;
    }
}
