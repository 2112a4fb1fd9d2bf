// Stand-in for Minecraft's CreativeModeTab: a title, an icon and the items it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CreativeModeTab
{
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator)
    {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Component getDisplayName()
    {
        return title;
    }

    /** Builds the listed stacks anew, as the game does when the tab is shown. */
    public List<ItemStack> getDisplayItems()
    {
        List<ItemStack> items = new ArrayList<>();
        // Every stack is kept here, duplicates included, while the game rejects a stack that the
        // tab already lists.
        generator.accept(new ItemDisplayParameters(), (Output) stack -> items.add(stack));
        return items;
    }

    public record ItemDisplayParameters()
    {
    }

    public interface Output
    {
        void accept(ItemStack stack);

        default void accept(Item item)
        {
            accept(new ItemStack(item));
        }
    }

    public interface DisplayItemsGenerator
    {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static final class Builder
    {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (parameters, output) -> {};

        public Builder title(Component title)
        {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon)
        {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator)
        {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build()
        {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
