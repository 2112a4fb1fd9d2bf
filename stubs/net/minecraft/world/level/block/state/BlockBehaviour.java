// Stand-in for Minecraft's BlockBehaviour: block properties, shapes and the use hook.
package net.minecraft.world.level.block.state;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour
{
    protected final Properties properties;

    protected BlockBehaviour(Properties properties)
    {
        this.properties = properties;
    }

    public Properties properties()
    {
        return properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory)
    {
        return MapCodec.of(factory);
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        // Minecraft's default getShape returns a full block whatever the properties say; this stub
        // gives an empty shape to any block marked as air.
        return properties.air ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
    {
        return properties.collision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit)
    {
        return InteractionResult.PASS;
    }

    public static class Properties
    {
        private boolean collision = true;
        private boolean air;
        private FluidState fluid = FluidState.EMPTY;
        private PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of()
        {
            return new Properties();
        }

        /** Hardness, resistance, sound, tool and occlusion shape nothing the stand-in does. */
        public Properties strength(float destroyTime, float explosionResistance)
        {
            return this;
        }

        public Properties sound(SoundType sound)
        {
            return this;
        }

        public Properties requiresCorrectToolForDrops()
        {
            return this;
        }

        public Properties noOcclusion()
        {
            return this;
        }

        public Properties noCollission()
        {
            collision = false;
            return this;
        }

        public Properties air()
        {
            air = true;
            // Unlike Minecraft, whose air() only marks the block as air, this stub also turns off
            // collision, so air() alone gives an empty collision shape.
            collision = false;
            return this;
        }

        /** A fluid block: no collision and a fluid state of the given fluid. */
        public Properties liquid(String name)
        {
            fluid = new FluidState(name);
            collision = false;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction)
        {
            this.pushReaction = pushReaction;
            return this;
        }

        public boolean isAir()
        {
            return air;
        }

        public FluidState fluid()
        {
            return fluid;
        }

        public PushReaction pushReaction()
        {
            return pushReaction;
        }
    }
}
