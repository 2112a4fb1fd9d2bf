// Stand-in for Minecraft's CropBlock: a walk-through plant with an age from 0 to 7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * This stub has no random ticks or bone meal growth. AGE changes only when code sets it, unlike
 * the game's crops, which grow on their own.
 */
public class CropBlock extends Block
{
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties)
    {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(AGE);
    }

    public int getMaxAge()
    {
        return 7;
    }

    public int getAge(BlockState state)
    {
        return state.getValue(AGE);
    }

    public boolean isMaxAge(BlockState state)
    {
        return getAge(state) >= getMaxAge();
    }

    public BlockState getStateForAge(int age)
    {
        return defaultBlockState().setValue(AGE, age);
    }
}
