// Stand-in for Minecraft's Block: its state definition, default state and placement.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour
{
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties)
    {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    /** A shape from sixteenths of a block, as block models give them. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** A number for a state, as the game sends it with a block's break effect. */
    public static int getId(BlockState state)
    {
        // The game gives the state's index in its block-state registry; this stub gives the
        // state's hash code, so ids are neither small nor stable. A null state still gives 0, as
        // in the game.
        return state == null ? 0 : state.hashCode();
    }

    @Override
    protected MapCodec<? extends Block> codec()
    {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
    }

    protected final void registerDefaultState(BlockState state)
    {
        defaultState = state;
    }

    public final BlockState defaultBlockState()
    {
        return defaultState;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        return defaultBlockState();
    }

    @Override
    public String toString()
    {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
