// Stand-in for Minecraft's VoxelShape: a list of boxes in block-local coordinates (0..1).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape
{
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes)
    {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty()
    {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs()
    {
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz)
    {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares the box lists, while Minecraft's VoxelShape compares by identity.
        return o instanceof VoxelShape s && s.boxes.equals(boxes);
    }

    @Override
    public int hashCode()
    {
        return boxes.hashCode();
    }
}
