// Stand-in for Minecraft's Player: profile, inventory, game mode flags and chat.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * isSpectator is not overridden here, so every player reads as not spectating, unlike the game,
 * where it follows the player's game mode.
 */
public abstract class Player extends LivingEntity
{
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    /** What was shown to this player in chat and above the hotbar, oldest first. */
    public final List<Component> messages = new ArrayList<>();
    /** Stacks this player dropped into the world. */
    public final List<ItemStack> dropped = new ArrayList<>();
    public final List<SoundEvent> sounds = new ArrayList<>();
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    protected Player(Level level, GameProfile profile)
    {
        super(profile.getId(), level);
        this.profile = profile;
    }

    public GameProfile getGameProfile()
    {
        return profile;
    }

    public Component getName()
    {
        return Component.literal(profile.getName());
    }

    public Inventory getInventory()
    {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot)
    {
        return switch (slot)
        {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack)
    {
        switch (slot)
        {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    public abstract boolean isCreative();

    public void displayClientMessage(Component message, boolean actionBar)
    {
        messages.add(message);
    }

    public void playSound(SoundEvent sound, float volume, float pitch)
    {
        sounds.add(sound);
    }

    /** Throws the stack into the world in front of the player. */
    public void drop(ItemStack stack, boolean includeThrowerName)
    {
        // This stub only keeps a copy in dropped and returns nothing, where the game spawns an
        // item entity and returns it.
        if (!stack.isEmpty()) dropped.add(stack.copy());
    }
}
