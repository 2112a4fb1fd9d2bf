// Stand-in for Minecraft's BuiltInRegistries: the block, item and creative tab registries.
package net.minecraft.core.registries;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries
{
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    private static final Map<ResourceKey<?>, Registry<?>> ALL = Map.of(Registries.BLOCK, BLOCK, Registries.ITEM, ITEM,
            Registries.CREATIVE_MODE_TAB, CREATIVE_MODE_TAB);

    static
    {
        // Vanilla entries exist before any mod registers.
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
    }

    private BuiltInRegistries()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key)
    {
        return (Registry<T>) ALL.get(key);
    }
}
