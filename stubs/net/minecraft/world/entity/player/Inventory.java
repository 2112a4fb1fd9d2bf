// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and
// the offhand (slot 40); add merges into like stacks, then fills empty slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory
{
    public static final int SLOT_OFFHAND = 40;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player)
    {
        this.player = player;
    }

    public int getContainerSize()
    {
        return 41;
    }

    public ItemStack getSelected()
    {
        return items.get(selected);
    }

    public ItemStack getItem(int slot)
    {
        if (slot < 36) return items.get(slot);
        return slot < 40 ? armor.get(slot - 36) : offhand.get(0);
    }

    public void setItem(int slot, ItemStack stack)
    {
        if (slot < 36) items.set(slot, stack);
        else if (slot < 40) armor.set(slot - 36, stack);
        else offhand.set(0, stack);
    }

    /** Merges into stacks of the same item, then fills empty main slots; true when all fit. */
    public boolean add(ItemStack stack)
    {
        if (stack.isEmpty()) return false;
        // Merging here looks at main slots in index order only, while the game first tries the
        // selected slot and then the offhand before the others.
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++)
        {
            ItemStack held = items.get(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && held.getCount() < held.getMaxStackSize())
            {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++)
        {
            if (items.get(slot).isEmpty())
            {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public int countItem(net.minecraft.world.item.Item item)
    {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) if (getItem(slot).is(item)) count += getItem(slot).getCount();
        return count;
    }

    /**
     * Does nothing in this stub, while the game's setChanged bumps the inventory's change counter.
     */
    public void setChanged()
    {
    }
}
