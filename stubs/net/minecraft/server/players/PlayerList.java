// Stand-in for Minecraft's PlayerList: players join (their saved NeoForgeData comes back), leave,
// respawn as a new object, and are saved to playerdata/<uuid>.dat.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList
{
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private CompoundTag singleplayerData;

    public PlayerList(MinecraftServer server)
    {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers()
    {
        return players;
    }

    public ServerPlayer getPlayer(UUID id)
    {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** A player joins at the overworld spawn, with the data saved before, then logs in. */
    public ServerPlayer placeNewPlayer(GameProfile profile)
    {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        Path file = file(profile.getId());
        if (Files.exists(file))
        {
            try
            {
                CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                player.setPersistentData(saved.getCompound("NeoForgeData"));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player leaves: the logout event, then the player is saved and removed. */
    public void remove(ServerPlayer player)
    {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
    }

    public void removeAll()
    {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    /** The game replaces the player object on respawn; the new one stands at the spawn. */
    public ServerPlayer respawn(ServerPlayer old, boolean endConquered)
    {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        player.setPersistentData(old.getPersistentData().copy());
        old.discard();
        players.set(players.indexOf(old), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void saveAll()
    {
        for (ServerPlayer player : players) save(player);
    }

    /** The singleplayer owner's data as last saved (or read from level.dat), kept for level.dat after they leave. */
    public CompoundTag getSingleplayerData()
    {
        return singleplayerData;
    }

    public void setSingleplayerData(CompoundTag data)
    {
        singleplayerData = data;
    }

    /** The saved form of a player: here its id, position and NeoForgeData. */
    public CompoundTag playerData(ServerPlayer player)
    {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("UUID", player.getUUID());
        tag.putDouble("X", player.getX());
        tag.putDouble("Y", player.getY());
        tag.putDouble("Z", player.getZ());
        tag.put("NeoForgeData", player.getPersistentData().copy());
        return tag;
    }

    private void save(ServerPlayer player)
    {
        try
        {
            CompoundTag data = playerData(player);
            if (server.isSingleplayerOwner(player.getGameProfile())) singleplayerData = data;
            Path file = file(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(data, file);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(UUID id)
    {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }
}
