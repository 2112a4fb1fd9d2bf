// Stand-in for FML's ModList: which mods are loaded. The host loads its mod; a companion mod
// counts as loaded only when a test asks for it with setLoaded or a run with -Dstandin.companions.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList
{
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new HashSet<>(Set.of("minecraft", "neoforge"));

    private ModList()
    {
        for (String id : System.getProperty("standin.companions", "").split(","))
        {
            if (!id.isBlank()) loaded.add(id.strip());
        }
    }

    public static ModList get()
    {
        return INSTANCE;
    }

    public boolean isLoaded(String modId)
    {
        return loaded.contains(modId);
    }

    public void setLoaded(String modId, boolean present)
    {
        if (present) loaded.add(modId);
        else loaded.remove(modId);
    }
}
