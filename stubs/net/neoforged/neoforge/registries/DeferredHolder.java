// Stand-in for NeoForge's DeferredHolder: a registry entry that exists once registration ran.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>
{
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key)
    {
        this.key = key;
    }

    @Override
    public T get()
    {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    public ResourceLocation getId()
    {
        return key.location();
    }

    public ResourceKey<R> getKey()
    {
        return key;
    }

    /**
     * Only DeferredRegister sets the value in this stub; NeoForge's holder also resolves itself by
     * looking its key up in the registry.
     */
    void bind(T value)
    {
        this.value = value;
    }
}
