package pt.brivavio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Loader;

/**
 * A server of the stand-in host on a fresh world folder, with the mod booted as the loader boots
 * it. Tests close it to stop the server and detach the client.
 */
public final class TestWorld implements AutoCloseable {
    public final Path folder;
    public final MinecraftServer server;

    public TestWorld() {
        this(newFolder());
    }

    public TestWorld(Path folder) {
        Loader.boot();
        this.folder = folder;
        this.server = new MinecraftServer(folder);
    }

    private static Path newFolder() {
        try {
            return Files.createTempDirectory("brivavio-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Joins a player; an op gets permission level 2. */
    public ServerPlayer join(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
        if (op) {
            server.setOp(profile, 2);
        }
        return server.getPlayerList().placeNewPlayer(profile);
    }

    public void command(ServerPlayer player, String line) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    public static String last(ServerPlayer player) {
        return player.messages.isEmpty() ? "" : player.messages.getLast().getString();
    }

    public static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    @Override
    public void close() {
        Minecraft.getInstance().detach();
        server.stopServer();
    }
}
