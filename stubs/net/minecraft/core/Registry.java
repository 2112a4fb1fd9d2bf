// Stand-in for Minecraft's Registry: ids to entries and back, with tag membership.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Keeps ids, entries and tags bound by bindTag; unlike Minecraft's registries, which freeze after
 * loading and then refuse register, this one accepts register at any time.
 */
public class Registry<T>
{
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key)
    {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key()
    {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value)
    {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value)
    {
        return ids.get(value);
    }

    public T get(ResourceLocation id)
    {
        return byId.get(id);
    }

    public boolean containsKey(ResourceLocation id)
    {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> keySet()
    {
        return byId.keySet();
    }

    public Collection<T> values()
    {
        return byId.values();
    }

    public void bindTag(TagKey<T> tag, T value)
    {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value);
    }

    public boolean isIn(TagKey<T> tag, T value)
    {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
