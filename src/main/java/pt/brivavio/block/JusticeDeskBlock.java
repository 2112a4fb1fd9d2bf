/*
 * Desk block that, when used on the server, passes the player and the desk's position to
 * CourtService.open.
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

import pt.brivavio.service.CourtService;

public final class JusticeDeskBlock extends HorizontalJusticeBlock {
    public static final MapCodec<JusticeDeskBlock> CODEC = simpleCodec(JusticeDeskBlock::new);

    /**
     * Two boxes: a base 15 units wide from y 0 to 10, and a narrower upright from y 10 to 16 that
     * runs between z 8 and 11.
     */
    public JusticeDeskBlock(BlockBehaviour.Properties properties) {
        super(properties,
                new double[][]{{0.5, 0.0, 0.5, 15.5, 10.0, 15.5}, {3.0, 10.0, 8.0, 13.0, 16.0, 11.0}});
    }

    @Override
    protected MapCodec<JusticeDeskBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer actor) {
            CourtService.open(actor, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
