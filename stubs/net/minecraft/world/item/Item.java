// Stand-in for Minecraft's Item: stack size, durability and the use hooks.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item
{
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties)
    {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    public int getDefaultMaxStackSize()
    {
        return maxStackSize;
    }

    public int getMaxDamage()
    {
        return maxDamage;
    }

    public String getDescriptionId()
    {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName(ItemStack stack)
    {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult useOn(UseOnContext context)
    {
        return InteractionResult.PASS;
    }

    /**
     * Always passes in this stub. The game's Item.use starts eating when the held stack is food,
     * so chorus fruit cannot be eaten through this class here.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand)
    {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag)
    {
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public interface TooltipContext
    {
        TooltipContext EMPTY = new TooltipContext()
        {
        };
    }

    public static class Properties
    {
        private int maxStackSize = 64;
        private int maxDamage;

        public Properties stacksTo(int size)
        {
            maxStackSize = size;
            return this;
        }

        public Properties durability(int damage)
        {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
    }
}
