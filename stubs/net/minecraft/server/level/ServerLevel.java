// Stand-in for Minecraft's ServerLevel: a level of a server, with its players and spawn point.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level
{
    private final MinecraftServer server;
    private BlockPos spawn = new BlockPos(0, 64, 0);
    /** Particles sent in this level, by name, for a look at what a player would see. */
    public final List<String> particles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension)
    {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer()
    {
        return server;
    }

    @Override
    public List<ServerPlayer> players()
    {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    public BlockPos getSharedSpawnPos()
    {
        return spawn;
    }

    public <T> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed)
    {
        particles.add(String.valueOf(type));
        return count;
    }
}
