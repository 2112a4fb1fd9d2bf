// Stand-in for DataFixerUpper's MapCodec: here only the way a block rebuilds itself from Properties.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A>
{
    private final Function<Object, A> factory;

    private MapCodec(Function<Object, A> factory)
    {
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public static <P, A> MapCodec<A> of(Function<P, A> factory)
    {
        return new MapCodec<>(input -> factory.apply((P) input));
    }

    /** Builds a value from its decoded input (for blocks, their Properties). */
    public A decode(Object input)
    {
        return factory.apply(input);
    }
}
