// Stand-in for Minecraft's CommandSourceStack: who runs a command, with a permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack
{
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission)
    {
        this.server = server;
        this.player = player;
        this.permission = permission;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    public boolean hasPermission(int level)
    {
        return permission >= level;
    }

    public ServerPlayer getPlayer()
    {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException
    {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * In this stub broadcastToAdmins is ignored and only a player source sees the message, unlike
     * the game, which also relays it to operators when set and reaches console sources.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins)
    {
        if (player != null) player.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message)
    {
        if (player != null) player.sendSystemMessage(message);
    }
}
