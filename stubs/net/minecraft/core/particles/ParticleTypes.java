// Stand-in for Minecraft's ParticleTypes: the particles the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes
{
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType("wax_off");

    private ParticleTypes()
    {
    }

    public record SimpleParticleType(String name)
    {
    }
}
