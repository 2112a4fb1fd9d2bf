package pt.brivavio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pt.brivavio.client.CourtScreen;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.client.WorkScreen;
import pt.brivavio.network.JusticeNetwork;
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

    /** The state the attached client's open screen holds, or null without a screen of the mod. */
    public static JsonObject screenState() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof JusticeScreen justice) return justice.currentState();
        if (screen instanceof CourtScreen court) return court.currentState();
        if (screen instanceof FinanceScreen finance) return finance.currentState();
        return screen instanceof WorkScreen work ? work.currentState() : null;
    }

    /**
     * Sends an Action from the attached client with the open screen's nonce and version; the pairs
     * are the body's keys and values. Answers the state of the screen open after the reply.
     */
    public static JsonObject act(String operation, Object... pairs) {
        JsonObject request = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number number) request.addProperty((String) pairs[i], number);
            else request.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        JsonObject before = screenState();
        request.addProperty("nonce", before.get("nonce").getAsString());
        request.addProperty("version", before.get("version").getAsLong());
        JusticeNetwork.request(operation, request);
        return screenState();
    }

    @Override
    public void close() {
        Minecraft.getInstance().detach();
        server.stopServer();
    }
}
