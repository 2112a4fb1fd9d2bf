/*
 * Gives a block a horizontal facing and a shape that turns with that facing. The constructor
 * builds one shape for each FACING value from boxes written for north and caches them in a map.
 * getShape then only looks up the state's facing, so no rotation runs per query. Placement sets
 * the facing opposite to the placer's view direction. Subclasses supply only their codec and their
 * boxes.
 */
package pt.brivavio.block;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Base of the justice blocks: a horizontal facing toward the player who places it, and a shape
 * built from boxes written for north (sixteenths, as Block.box takes them) and turned with the
 * facing. The shape is also the collision shape.
 */
public abstract class HorizontalJusticeBlock extends HorizontalDirectionalBlock {
    /**
     * Filled once in the constructor with an entry for every FACING value, so getShape's lookup
     * never misses for a state of this block.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    protected HorizontalJusticeBlock(BlockBehaviour.Properties properties, double[][] boxes) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        for (Direction facing : FACING.getPossibleValues()) {
            shapes.put(facing, shape(boxes, facing));
        }
    }

    @Override
    protected abstract MapCodec<? extends HorizontalJusticeBlock> codec();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be in the definition because both the constructor's default state and
        // placement set FACING on it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking east places a block facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    /**
     * Each quarter turn clockwise (seen from above) maps x, z to 16 - z, x.
     */
    private static VoxelShape shape(double[][] boxes, Direction facing) {
        // NORTH needs no turn and reaches the default branch, as would any value that is not a
        // horizontal direction.
        int turns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        VoxelShape shape = Shapes.empty();
        for (double[] box : boxes) {
            // Only x and z turn; y comes straight from box[1] and box[4]. A turn keeps each
            // minimum below its maximum: for z1 ≤ z2, 16 - z2 ≤ 16 - z1.
            double x1 = box[0], z1 = box[2], x2 = box[3], z2 = box[5];
            for (int turn = 0; turn < turns; turn++) {
                // Example, a north box x 0..4, z 0..2 facing EAST (one turn): nx1 = 16 - 2 = 14
                // and nx2 = 16 - 0 = 16, then z takes the old x, giving x 14..16, z 0..4.
                double nx1 = 16.0 - z2, nx2 = 16.0 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nx1;
                x2 = nx2;
            }
            // Boxes are unioned one at a time; with no boxes the result stays Shapes.empty().
            shape = Shapes.or(shape, Block.box(x1, box[1], z1, x2, box[4], z2));
        }
        return shape;
    }
}
