// The stand-in host's mod loader: run once per JVM, it constructs the @Mod class with a mod bus
// and posts the mod-bus events in the game's order: registration of blocks, items and creative
// tabs, then payload registration.
package standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Loader
{
    /** The mod this host loads (its neoforge.mods.toml names the id). */
    public static final String MOD_CLASS = "pt.brivavio.BrivaVioMod";
    private static IEventBus modBus;

    private Loader()
    {
    }

    public static synchronized IEventBus boot()
    {
        if (modBus != null) return modBus;
        IEventBus bus = BusBuilder.builder().build();
        try
        {
            Class<?> main = Class.forName(MOD_CLASS);
            if (!main.isAnnotationPresent(Mod.class)) throw new IllegalStateException(MOD_CLASS + " has no @Mod");
            main.getConstructor(IEventBus.class).newInstance(bus);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot construct " + MOD_CLASS, e);
        }
        bus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        bus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        bus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB));
        bus.post(new RegisterPayloadHandlersEvent());
        modBus = bus;
        return bus;
    }
}
