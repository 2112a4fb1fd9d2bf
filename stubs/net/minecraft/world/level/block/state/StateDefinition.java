// Stand-in for Minecraft's StateDefinition: a block's properties and its first state.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S>
{
    private final BlockState any;

    private StateDefinition(BlockState any)
    {
        this.any = any;
    }

    @SuppressWarnings("unchecked")
    public S any()
    {
        return (S) any;
    }

    public static final class Builder<O, S>
    {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner)
        {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added)
        {
            properties.addAll(List.of(added));
            return this;
        }

        /**
         * Only the one state with each property at its first value is built, not every combination
         * as in Minecraft; other states come from setValue.
         */
        public StateDefinition<O, S> create()
        {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
            return new StateDefinition<>(new BlockState(owner, values));
        }
    }
}
