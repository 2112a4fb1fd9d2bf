// Stand-in for Minecraft's WorldBorder: the fixed square of +-29,999,984 blocks.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder
{
    /**
     * Fixed here, while Minecraft's border can change its size and centre.
     */
    public static final double SIZE = 29_999_984;

    public boolean isWithinBounds(BlockPos pos)
    {
        return isWithinBounds(pos.getX(), pos.getZ()) && isWithinBounds(pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(double x, double z)
    {
        return x >= -SIZE && x <= SIZE && z >= -SIZE && z <= SIZE;
    }

    public boolean isWithinBounds(AABB box)
    {
        return isWithinBounds(box.minX, box.minZ) && isWithinBounds(box.maxX, box.maxZ);
    }
}
