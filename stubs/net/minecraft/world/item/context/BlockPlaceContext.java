// Stand-in for Minecraft's BlockPlaceContext: where a block item places (the clicked block's
// neighbour on the clicked face).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext
{
    private final BlockPos placeAt;

    public BlockPlaceContext(UseOnContext context)
    {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        placeAt = context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos()
    {
        return placeAt;
    }
}
