// Stand-in for Minecraft's ItemStack: an item, a count, data components and damage.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item)
    {
        this(item, 1);
    }

    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty()
    {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem()
    {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount()
    {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count)
    {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount)
    {
        setCount(count + amount);
    }

    public void shrink(int amount)
    {
        grow(-amount);
    }

    /**
     * Reads the limit from the item only. The game reads it from the stack's own max-stack-size
     * component, which a single stack can change.
     */
    public int getMaxStackSize()
    {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other)
    {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag)
    {
        return BuiltInRegistries.ITEM.isIn(tag, getItem());
    }

    /**
     * Only components set on this stack are stored. Anything else gives null, whereas the game's
     * get also returns the item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type)
    {
        return (T) components.get(type);
    }

    public <T> T set(DataComponentType<T> type, T value)
    {
        @SuppressWarnings("unchecked")
        T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    public boolean has(DataComponentType<?> type)
    {
        return components.containsKey(type);
    }

    public int getDamageValue()
    {
        return damage;
    }

    public int getMaxDamage()
    {
        return getItem().getMaxDamage();
    }

    /** Wears a damageable item; it breaks (shrinks by one) at its durability. Creative players spare it. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot)
    {
        // Unlike the game, this stub ignores the Unbreaking enchantment and also wears items on
        // the client side.
        if (getMaxDamage() <= 0 || entity instanceof Player player && player.isCreative()) return;
        damage += amount;
        if (damage >= getMaxDamage())
        {
            shrink(1);
            damage = 0;
        }
    }

    public ItemStack copy()
    {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount)
    {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public Component getHoverName()
    {
        return getItem().getName(this);
    }

    /** The tooltip: the name, then the item's own lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag)
    {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b)
    {
        return a.getItem() == b.getItem() && a.damage == b.damage && a.components.equals(b.components);
    }

    @Override
    public String toString()
    {
        return getCount() + " " + getItem();
    }
}
