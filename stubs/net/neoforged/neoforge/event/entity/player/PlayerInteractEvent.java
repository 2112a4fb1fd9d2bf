// Stand-in for NeoForge's PlayerInteractEvent: right-clicks on a block or with an item.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent
{
    private final InteractionHand hand;
    private final BlockPos pos;
    /**
     * The face is stored, but no getFace returns it, unlike NeoForge.
     */
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face)
    {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand()
    {
        return hand;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public ItemStack getItemStack()
    {
        return getEntity().getItemInHand(hand);
    }

    public Level getLevel()
    {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult()
    {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result)
    {
        cancellationResult = result;
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent
    {
        /**
         * NeoForge's event also carries the hit result and the useBlock and useItem settings,
         * which this stub lacks.
         */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, Direction face)
        {
            super(player, hand, pos, face);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent
    {
        public RightClickItem(Player player, InteractionHand hand)
        {
            super(player, hand, player.blockPosition(), null);
        }
    }
}
