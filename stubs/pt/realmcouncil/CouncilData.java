// Stand-in for the realmcouncil companion mod: the council data of each server, holding the
// council's state with its current mandate.
package pt.realmcouncil;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import pt.realmcouncil.domain.CouncilState;

public final class CouncilData
{
    private static final Map<MinecraftServer, CouncilData> SERVERS = new WeakHashMap<>();

    /** The council's state as the last election left it; replaced whole when it changes. */
    public CouncilState state = new CouncilState(null);

    private CouncilData()
    {
    }

    public static CouncilData get(MinecraftServer server)
    {
        return SERVERS.computeIfAbsent(server, ignored -> new CouncilData());
    }
}
