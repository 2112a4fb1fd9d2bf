// Stand-in for the realmnotifications companion mod: its API delivers a notification (title over
// body, shown above the hotbar) to a player who is online, and answers whether it did.
package pt.realmnotifications.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NotificationsApi
{
    public static final int VERSION = 1;

    private NotificationsApi()
    {
    }

    public static boolean send(ServerPlayer player, String kind, Component title, Component body)
    {
        if (player == null || kind == null || title == null || body == null
                || player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return false;
        player.sendSystemMessage(title.copy().append("\n").append(body), true);
        return true;
    }
}
