// Stand-in for Minecraft's SoundType: only the names the mod picks.
package net.minecraft.world.level.block;

public record SoundType(String name)
{
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType CROP = new SoundType("crop");
}
