// Stand-in for Minecraft's FluidState: whether a block holds water or lava.
package net.minecraft.world.level.material;

public record FluidState(String fluid)
{
    public static final FluidState EMPTY = new FluidState("");

    public boolean isEmpty()
    {
        return fluid.isEmpty();
    }
}
