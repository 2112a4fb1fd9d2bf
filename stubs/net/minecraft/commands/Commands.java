// Stand-in for Minecraft's Commands: the server's dispatcher and the literal helper.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands
{
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name)
    {
        return LiteralArgumentBuilder.literal(name);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher()
    {
        return dispatcher;
    }

    /** Runs "/command" for the source; failures are shown to it as the game shows them. */
    public void performPrefixedCommand(CommandSourceStack source, String command)
    {
        try
        {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        }
        catch (CommandSyntaxException e)
        {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}
