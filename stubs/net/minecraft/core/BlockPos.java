// Stand-in for Minecraft's BlockPos: an immutable integer block position.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public class BlockPos implements Comparable<BlockPos>
{
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z)
    {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getZ()
    {
        return z;
    }

    public BlockPos offset(int dx, int dy, int dz)
    {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos subtract(BlockPos other)
    {
        return offset(-other.x, -other.y, -other.z);
    }

    public BlockPos relative(Direction direction)
    {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance)
    {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above()
    {
        return relative(Direction.UP);
    }

    public BlockPos above(int distance)
    {
        return relative(Direction.UP, distance);
    }

    public BlockPos below()
    {
        return relative(Direction.DOWN);
    }

    public net.minecraft.world.phys.Vec3 getCenter()
    {
        return net.minecraft.world.phys.Vec3.atCenterOf(this);
    }

    public BlockPos immutable()
    {
        return this;
    }

    /** Every position of the box between the two corners, both included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b)
    {
        // This stub builds the whole box eagerly as a list of new positions with z changing
        // fastest, unlike the game, which walks it lazily with x fastest and reuses one mutable
        // position that callers must copy with immutable().
        List<BlockPos> all = new ArrayList<>();
        for (int i = Math.min(a.x, b.x); i <= Math.max(a.x, b.x); i++)
            for (int j = Math.min(a.y, b.y); j <= Math.max(a.y, b.y); j++)
                for (int k = Math.min(a.z, b.z); k <= Math.max(a.z, b.z); k++) all.add(new BlockPos(i, j, k));
        return all;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode()
    {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(BlockPos o)
    {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public String toString()
    {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
