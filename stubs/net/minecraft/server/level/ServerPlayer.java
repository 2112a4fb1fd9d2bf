// Stand-in for Minecraft's ServerPlayer: a joined player of a server. Its game mode helper does
// the player's block and item actions as the game does them.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Messages are kept in a list rather than sent, and the overlay flag is ignored; permission checks
 * read the operator level the server keeps for the profile.
 */
public class ServerPlayer extends Player
{
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile)
    {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer()
    {
        return server;
    }

    public ServerLevel serverLevel()
    {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message)
    {
        messages.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay)
    {
        messages.add(message);
    }

    public boolean hasPermissions(int level)
    {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack()
    {
        return new CommandSourceStack(server, this, server.getProfilePermissions(getGameProfile()));
    }

    public void setGameMode(GameType type)
    {
        gameType = type;
    }

    @Override
    public boolean isCreative()
    {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator()
    {
        return gameType == GameType.SPECTATOR;
    }

    /** Moves the player; into another level, it posts the dimension change as the game does. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot)
    {
        ServerLevel from = serverLevel();
        stopRiding();
        level = target;
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (from != target) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    public void teleportTo(double x, double y, double z)
    {
        setPos(x, y, z);
    }

    /** The player right-clicks another entity with what the hand holds. */
    public InteractionResult interactOn(Entity target, InteractionHand hand)
    {
        ItemStack stack = getItemInHand(hand);
        // Only the held item's interactLivingEntity runs; the game first lets the target handle
        // the click through its own interact.
        if (target instanceof LivingEntity living && !stack.isEmpty()) return stack.getItem().interactLivingEntity(stack, this, living, hand);
        return InteractionResult.PASS;
    }

    @Override
    public String toString()
    {
        return "ServerPlayer['" + getGameProfile().getName() + "']";
    }
}
