// Stand-in for Minecraft's AttributeInstance: a base value with modifiers by id.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class AttributeInstance
{
    private final Attribute attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute)
    {
        this.attribute = attribute;
    }

    public AttributeModifier getModifier(ResourceLocation id)
    {
        return modifiers.get(id);
    }

    public void addTransientModifier(AttributeModifier modifier)
    {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public boolean removeModifier(ResourceLocation id)
    {
        return modifiers.remove(id) != null;
    }

    /** Base plus additions, then the base multipliers, then each total multiplier. */
    public double getValue()
    {
        // The base is always the attribute's default in this stub, and the result is never
        // clamped, unlike the game, which clamps it to the attribute's range.
        double base = attribute.defaultValue();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1 + m.amount();
        return value;
    }
}
