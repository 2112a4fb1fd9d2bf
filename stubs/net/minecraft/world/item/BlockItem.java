// Stand-in for Minecraft's BlockItem: places its block where the player clicks, after NeoForge's
// place event; a cancelled event puts back what was there.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item
{
    private final Block block;

    public BlockItem(Block block, Properties properties)
    {
        super(properties);
        this.block = block;
    }

    public Block getBlock()
    {
        return block;
    }

    @Override
    public String getDescriptionId()
    {
        // Built from the item's own id with its item prefix swapped for block, whereas the game
        // takes the block's description id.
        return "block" + super.getDescriptionId().substring("item".length());
    }

    @Override
    public Component getName(ItemStack stack)
    {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public InteractionResult useOn(UseOnContext context)
    {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context)
    {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Only air counts as free here, while the game also lets a block go into a replaceable one
        // such as tall grass.
        if (!level.getBlockState(pos).isAir() || level.isOutsideBuildHeight(pos)) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !canPlace(context, state)) return InteractionResult.FAIL;
        level.setBlock(pos, state, 11);
        if (!level.isClientSide && context.getPlayer() != null)
        {
            if (NeoForge.EVENT_BUS.post(placeEvent(context, state)).isCanceled())
            {
                undo(context);
                return InteractionResult.FAIL;
            }
        }
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state)
    {
        return true;
    }

    protected BlockEvent.EntityPlaceEvent placeEvent(BlockPlaceContext context, BlockState placed)
    {
        return new BlockEvent.EntityPlaceEvent(context.getLevel(), context.getClickedPos(), placed, context.getPlayer());
    }

    protected void undo(BlockPlaceContext context)
    {
        context.getLevel().removeBlock(context.getClickedPos(), false);
    }
}
