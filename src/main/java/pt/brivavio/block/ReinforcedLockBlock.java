/*
 * Lock block that, on the server, calls JusticeService.open with the player and its position, the
 * same call PrisonControlBlock makes.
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

public final class ReinforcedLockBlock extends HorizontalJusticeBlock {
    public static final MapCodec<ReinforcedLockBlock> CODEC = simpleCodec(ReinforcedLockBlock::new);

    public ReinforcedLockBlock(BlockBehaviour.Properties properties) {
        // One 8 by 8 box centred on x and y and pressed against one side, from z 12 to 16.
        super(properties, new double[][]{{4.0, 4.0, 12.0, 12.0, 12.0, 16.0}});
    }

    @Override
    protected MapCodec<ReinforcedLockBlock> codec() {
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
