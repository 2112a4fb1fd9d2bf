// Stand-in for Minecraft's BlockState: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState
{
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values)
    {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock()
    {
        return block;
    }

    public boolean is(Block other)
    {
        return block == other;
    }

    public boolean is(TagKey<Block> tag)
    {
        return BuiltInRegistries.BLOCK.isIn(tag, block);
    }

    public boolean isAir()
    {
        return block.properties().isAir();
    }

    /** A block whose collision fills some of its space. */
    public boolean isSolid()
    {
        return !isAir() && getFluidState().isEmpty() && !getCollisionShape(null, BlockPos.ZERO).isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property)
    {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value)
    {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        // A new object is built on every call, even when the value is unchanged; Minecraft hands
        // back one shared state per combination of values, so there states compare with == while
        // here equals must be used.
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos)
    {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos)
    {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public FluidState getFluidState()
    {
        return block.properties().fluid();
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit)
    {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode()
    {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString()
    {
        // Minecraft prints the values in square brackets as name=value pairs joined by commas;
        // this prints the map's own form in braces.
        return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + values;
    }
}
