// The project's start in the stand-in host: boots the mod on a world folder, joins an op with the
// client attached, runs /justice and /justice blocks, places a prison control and right-clicks
// it, prints the chat lines and the screen that opened, and stops the server.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class Example
{
    private Example()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Loader.boot();
        Path world = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("brivavio-world");
        MinecraftServer server = new MinecraftServer(world);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Judge".getBytes()), "Judge");
        server.setOp(profile, 2);
        server.overworld().setBlockAndUpdate(new BlockPos(0, 63, 2), Blocks.STONE.defaultBlockState());
        ServerPlayer op = server.getPlayerList().placeNewPlayer(profile);
        Minecraft client = Minecraft.getInstance();
        client.attach(op);

        server.getCommands().performPrefixedCommand(op.createCommandSourceStack(), "/justice");
        server.getCommands().performPrefixedCommand(op.createCommandSourceStack(), "/justice blocks");
        System.out.println("Chat:");
        for (Component line : op.messages) System.out.println("  " + line.getString());
        System.out.println("Items from /justice blocks:");
        for (int slot = 0; slot < op.getInventory().getContainerSize(); slot++)
        {
            ItemStack stack = op.getInventory().getItem(slot);
            if (!stack.isEmpty()) System.out.println("  " + stack.getHoverName().getString());
        }

        // The prison control is in slot 3; place it on the stone, then right-click it with the
        // hand it left empty.
        op.getInventory().selected = 3;
        op.gameMode.useItemOn(new BlockPos(0, 63, 2), Direction.UP);
        op.gameMode.useItemOn(new BlockPos(0, 64, 2), Direction.NORTH);

        if (client.screen == null) System.out.println("No screen opened.");
        else
        {
            GuiGraphics graphics = new GuiGraphics(Minecraft.WIDTH, Minecraft.HEIGHT);
            client.screen.render(graphics, 0, 0, 0);
            System.out.println("Screen: " + client.screen.getTitle().getString());
            for (String text : graphics.texts()) System.out.println("  " + text);
        }
        client.detach();
        server.stopServer();
    }
}
