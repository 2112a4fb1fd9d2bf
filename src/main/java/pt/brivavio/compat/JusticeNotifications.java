/*
 * Sends a player a translatable notice under a shared title, first through an optional
 * notifications mod's API when its VERSION is 1, otherwise as a chat message.
 */
package pt.brivavio.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class JusticeNotifications {
    private JusticeNotifications() {
    }

    public static void send(ServerPlayer player, String key) {
        Component title = Component.translatable("brivavio.notification.title");
        Component body = Component.translatable(key);
        if (ModList.get().isLoaded("realmnotifications")) {
            try {
                Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
                // Only a true result from send counts as delivered; false, another version or any
                // error falls through to the chat line "title: body".
                if (api.getField("VERSION").getInt(null) == 1 && Boolean.TRUE.equals(api
                        .getMethod("send", ServerPlayer.class, String.class, Component.class, Component.class)
                        .invoke(null, player, "info", title, body))) return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        player.displayClientMessage(title.copy().append(": ").append(body), false);
    }
}
