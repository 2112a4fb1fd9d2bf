// Stand-in for NeoForge's DeferredItem.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Unlike NeoForge's DeferredItem, this is not an ItemLike and has no toStack.
 */
public class DeferredItem<I extends Item> extends DeferredHolder<Item, I>
{
    protected DeferredItem(ResourceKey<Item> key)
    {
        super(key);
    }
}
