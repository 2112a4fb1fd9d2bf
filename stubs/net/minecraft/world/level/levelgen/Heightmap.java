// Stand-in for Minecraft's Heightmap: only the kinds of height the mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap
{
    private Heightmap()
    {
    }

    public enum Types
    {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
