// Stand-in for Minecraft's MinecraftServer: a server on a world folder with the overworld and the
// nether, its player list and commands. Starting posts RegisterCommandsEvent; each tick posts
// ServerTickEvent.Post; stopping logs every player out, saves and posts ServerStoppedEvent.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer
{
    private final Path world;
    private final Thread thread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean stopped;

    public MinecraftServer(Path world)
    {
        this.world = world;
        try
        {
            Files.createDirectories(world);
            // The owner's data kept in level.dat stays there until they are saved again.
            Path levelData = getWorldPath(LevelResource.LEVEL_DATA_FILE);
            CompoundTag saved = Files.isRegularFile(levelData) ? NbtIo.readCompressed(levelData, NbtAccounter.unlimitedHeap()).getCompound("Data") : new CompoundTag();
            if (saved.contains("Player")) playerList.setSingleplayerData(saved.getCompound("Player"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public Path getWorldPath(LevelResource resource)
    {
        return world.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList()
    {
        return playerList;
    }

    public Commands getCommands()
    {
        return commands;
    }

    public ServerLevel overworld()
    {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key)
    {
        return levels.get(key);
    }

    public int getTickCount()
    {
        return tickCount;
    }

    public boolean isSameThread()
    {
        return Thread.currentThread() == thread;
    }

    /** Gives a profile an operator level (2 is enough for the mod's admin work). */
    public void setOp(GameProfile profile, int level)
    {
        ops.put(profile.getId(), level);
    }

    public int getProfilePermissions(GameProfile profile)
    {
        return ops.getOrDefault(profile.getId(), 0);
    }

    public void setSingleplayerProfile(GameProfile profile)
    {
        singleplayerProfile = profile;
    }

    public GameProfile getSingleplayerProfile()
    {
        return singleplayerProfile;
    }

    public boolean isSingleplayerOwner(GameProfile profile)
    {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    /** One server tick: the tick count rises, then the post-tick event. */
    public void tickServer()
    {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void tickServer(int ticks)
    {
        for (int i = 0; i < ticks; i++) tickServer();
    }

    /** Saves the players, and for a singleplayer owner level.dat with their last saved data as Data.Player, even once they have left. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force)
    {
        playerList.saveAll();
        CompoundTag data = new CompoundTag();
        if (singleplayerProfile != null && playerList.getSingleplayerData() != null) data.put("Player", playerList.getSingleplayerData());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try
        {
            NbtIo.writeCompressed(root, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    public void stopServer()
    {
        if (stopped) return;
        stopped = true;
        playerList.removeAll();
        saveEverything(false, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
