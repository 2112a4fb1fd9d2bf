// Stand-in for the cronicasrp companion mod: sends a player's profile to the client; like a
// clientbound payload it reaches the local client only when that is attached to the player.
package pt.cronicasrp.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;

public final class ProfileNetwork
{
    private static final Map<ServerPlayer, CharacterProfile> RECEIVED = new WeakHashMap<>();

    private ProfileNetwork()
    {
    }

    /** Sends the packet of that code; SYNC carries the player's current profile (the text is unused). */
    public static void send(ServerPlayer player, int code, String text)
    {
        if (code != ProfilePackets.SYNC) throw new IllegalArgumentException("Unknown profile packet " + code);
        if (Minecraft.getInstance().player == player) RECEIVED.put(player, player.getData(ModAttachments.PROFILE.get()));
    }

    /** The profile the local client last received while attached to the player. */
    public static CharacterProfile received(ServerPlayer player)
    {
        return RECEIVED.getOrDefault(player, CharacterProfile.NONE);
    }
}
