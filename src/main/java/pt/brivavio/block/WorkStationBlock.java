/*
 * Block shared by all work stations. A kind string chooses its shape at construction and stays on
 * the block, and any use on the server goes to WorkService.open with the player and the position.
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

import pt.brivavio.service.WorkService;

public final class WorkStationBlock extends HorizontalJusticeBlock {
    /**
     * Stored on each instance because each registered station has its own kind. kind() makes it
     * available to other code.
     */
    private final String kind;
    /**
     * The codec belongs to each instance rather than being static. simpleCodec only rebuilds the
     * block from its properties, so the lambda must capture this block's kind, and a block decoded
     * from it gets the same kind.
     */
    private final MapCodec<WorkStationBlock> codec;

    public WorkStationBlock(BlockBehaviour.Properties properties, String kind) {
        // shape is static, so it can run inside the super call before this.kind is assigned.
        super(properties, shape(kind));
        this.kind = kind;
        this.codec = simpleCodec(p -> new WorkStationBlock(p, kind));
    }

    public String kind() {
        return kind;
    }

    /**
     * Any kind not listed gets the default two-box shape. For example, "MINE" gives a base 12
     * units wide and 7 high plus an upright reaching y 16. A null kind throws NullPointerException
     * from the String switch.
     */
    private static double[][] shape(String kind) {
        return switch (kind) {
            case "BOARD" -> new double[][]{{1.0, 0.0, 5.0, 15.0, 16.0, 11.0}};
            case "DELIVERY" -> new double[][]{{1.0, 0.0, 1.0, 15.0, 12.0, 15.0}};
            case "WORKSHOP" -> new double[][]{{1.0, 0.0, 1.0, 15.0, 11.0, 15.0}};
            default -> new double[][]{{2.0, 0.0, 2.0, 14.0, 7.0, 14.0}, {4.0, 7.0, 5.0, 12.0, 16.0, 11.0}};
        };
    }

    @Override
    protected MapCodec<WorkStationBlock> codec() {
        return codec;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer actor) {
            WorkService.open(actor, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
