/*
 * Control block that, when used on the server, passes the player and its position to
 * JusticeService.open, the same entry point the reinforced lock uses.
 */
package pt.brivavio.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.brivavio.service.JusticeService;

public final class PrisonControlBlock extends HorizontalJusticeBlock {
    public static final MapCodec<PrisonControlBlock> CODEC = simpleCodec(PrisonControlBlock::new);

    public PrisonControlBlock(BlockBehaviour.Properties properties) {
        // Five boxes stacked from the bottom: a base from y 0 to 3, a column from 3 to 12, a top
        // plate from 12 to 14, and two separate pieces from 14 to 16.
        super(properties, new double[][]{{0.5, 0.0, 0.5, 15.5, 3.0, 15.5}, {3.0, 3.0, 3.0, 13.0, 12.0, 13.0}, {1.0, 12.0, 1.0, 15.0, 14.0, 15.0}, {2.0, 14.0, 3.0, 11.0, 16.0, 13.0}, {12.0, 14.0, 11.0, 14.0, 16.0, 13.0}});
    }

    @Override
    protected MapCodec<PrisonControlBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer actor) {
            JusticeService.open(actor, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
