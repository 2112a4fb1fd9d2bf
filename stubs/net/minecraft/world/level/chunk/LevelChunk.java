// Stand-in for Minecraft's LevelChunk: every chunk of the stand-in level is loaded.
package net.minecraft.world.level.chunk;

public record LevelChunk(int x, int z)
{
}
