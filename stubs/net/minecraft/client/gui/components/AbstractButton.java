// Stand-in for the game's button base (net.minecraft.client.gui.components.AbstractButton): a widget pressed by a click or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget
{
    protected AbstractButton(int x, int y, int width, int height, Component message)
    {
        super(x, y, width, height, message);
    }

    /** What the button does; a test may call it directly to click. */
    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY)
    {
        onPress();
    }

    /** Enter (257), keypad Enter (335) or Space (32) presses an active, visible button. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers)
    {
        if (!active || !visible || (key != 257 && key != 335 && key != 32)) return false;
        onPress();
        return true;
    }
}
