// Stand-in for Minecraft's AbstractContainerMenu: the open menu that syncs slots to the client.
package net.minecraft.world.inventory;

public class AbstractContainerMenu
{
    public void broadcastChanges()
    {
    }
}
