// Stand-in for Minecraft's Attributes: the attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes
{
    public static final Attribute MOVEMENT_SPEED = new Attribute("generic.movement_speed", 0.1);

    private Attributes()
    {
    }
}
