// Stand-in for the game's narration kinds (net.minecraft.client.gui.narration.NarratedElementType): only the title is produced here.
package net.minecraft.client.gui.narration;

public enum NarratedElementType
{
    TITLE
}
