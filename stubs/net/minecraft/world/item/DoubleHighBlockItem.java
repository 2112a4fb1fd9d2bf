// Stand-in for Minecraft's DoubleHighBlockItem: places the lower half and the upper half above it.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public class DoubleHighBlockItem extends BlockItem
{
    public DoubleHighBlockItem(Block block, Properties properties)
    {
        super(block, properties);
    }

    @Override
    protected boolean canPlace(BlockPlaceContext context, BlockState state)
    {
        // Only air above lets the item place here, whereas the game's doors and tall plants accept
        // any replaceable block above, such as grass or water.
        BlockPos above = context.getClickedPos().above();
        return context.getLevel().getBlockState(above).isAir() && !context.getLevel().isOutsideBuildHeight(above);
    }

    @Override
    protected BlockEvent.EntityPlaceEvent placeEvent(BlockPlaceContext context, BlockState placed)
    {
        BlockPos pos = context.getClickedPos();
        context.getLevel().setBlock(pos.above(), placed.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 11);
        return new BlockEvent.EntityMultiPlaceEvent(List.of(new BlockSnapshot(pos), new BlockSnapshot(pos.above())),
                context.getLevel(), pos, placed, context.getPlayer());
    }

    @Override
    protected void undo(BlockPlaceContext context)
    {
        super.undo(context);
        context.getLevel().removeBlock(context.getClickedPos().above(), false);
    }
}
