// Stand-in for the game client (net.minecraft.client.Minecraft): one local client with a fixed
// window that can be attached to a joined server player. Tasks run at once, on the caller's thread.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class Minecraft
{
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public Screen screen;
    public Player player;
    public Level level;

    public static Minecraft getInstance()
    {
        return INSTANCE;
    }

    /** Connects the client to a joined player of a server: its player and level are set. */
    public void attach(Player joined)
    {
        player = joined;
        level = joined.level();
    }

    /** Leaves the world: the screen closes and the player and level are gone. */
    public void detach()
    {
        setScreen(null);
        player = null;
        level = null;
    }

    public void execute(Runnable task)
    {
        task.run();
    }

    /** Closes the current screen (removed) and opens the next one at the fixed window size. */
    public void setScreen(Screen next)
    {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(this, WIDTH, HEIGHT);
    }
}
