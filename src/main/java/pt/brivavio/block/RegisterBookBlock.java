/*
 * Book block that, when used on the server, passes the player and its position to
 * FinanceService.open.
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

import pt.brivavio.service.FinanceService;

public final class RegisterBookBlock extends HorizontalJusticeBlock {
    public static final MapCodec<RegisterBookBlock> CODEC = simpleCodec(RegisterBookBlock::new);

    public RegisterBookBlock(BlockBehaviour.Properties properties) {
        // Three boxes: a thin base 2 units high, a middle stand from y 2 to 13, and a wide top
        // from y 12 to 16 that overlaps the stand by one unit.
        super(properties, new double[][]{{1.0, 0.0, 1.0, 15.0, 2.0, 15.0},
                {3.0, 2.0, 4.0, 13.0, 13.0, 12.0},
                {1.0, 12.0, 2.0, 15.0, 16.0, 14.0}});
    }

    @Override
    protected MapCodec<RegisterBookBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer actor) {
            FinanceService.open(actor, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
