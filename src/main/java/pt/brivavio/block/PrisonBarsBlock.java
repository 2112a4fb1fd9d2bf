/*
 * Bars block with no interaction of its own; it only passes one thin shape to
 * HorizontalJusticeBlock.
 */
package pt.brivavio.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class PrisonBarsBlock extends HorizontalJusticeBlock {
    public static final MapCodec<PrisonBarsBlock> CODEC = simpleCodec(PrisonBarsBlock::new);

    public PrisonBarsBlock(BlockBehaviour.Properties properties) {
        // One slab that is a full 16 units wide and high but only 4 deep, from z 6 to 10.
        super(properties, new double[][]{{0.0, 0.0, 6.0, 16.0, 16.0, 10.0}});
    }

    @Override
    protected MapCodec<PrisonBarsBlock> codec() {
        return CODEC;
    }
}
