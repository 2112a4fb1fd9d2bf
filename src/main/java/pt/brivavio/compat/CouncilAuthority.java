/*
 * Reads the current president of an optional council mod by reflection and decides whether a
 * player may judge. governor returns null when the mod is absent or no valid mandate is running.
 * It throws IllegalStateException with an error key when called off the server thread or when the
 * mod's data has an unexpected shape. mayJudge grants permission level 2 first, and otherwise asks
 * governor using the current time.
 */
package pt.brivavio.compat;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class CouncilAuthority {
    /**
     * Returned by governor: the mandate's player, display name and end time, in the same units as
     * now.
     */
    public record President(UUID id, String name, long endsAt) {
    }

    private CouncilAuthority() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded("realmcouncil");
    }

    public static President governor(MinecraftServer server, long now) {
        if (!loaded()) return null;
        // A wrong thread, a missing server or a negative time is an error, not "no president".
        if (server == null || !server.isSameThread() || now < 0L) throw unavailable(null);
        try {
            Class<?> data = Class.forName("pt.realmcouncil.CouncilData");
            Class<?> state = Class.forName("pt.realmcouncil.domain.CouncilState");
            Class<?> mandate = Class.forName("pt.realmcouncil.domain.CouncilState$Mandate");
            Object instance = data.getMethod("get", MinecraftServer.class).invoke(null, server);
            if (!data.isInstance(instance)) throw unavailable(null);
            Object snapshot = data.getField("state").get(instance);
            // The exact class comparison, unlike isInstance, rejects subclasses, so the named
            // fields read next are those of the expected types.
            if (snapshot == null || snapshot.getClass() != state) throw unavailable(null);
            Object activeMandate = state.getField("mandate").get(snapshot);
            if (activeMandate == null) return null;
            if (activeMandate.getClass() != mandate) throw unavailable(null);
            UUID player = (UUID) mandate.getField("playerId").get(activeMandate);
            long begins = mandate.getField("beginsAt").getLong(activeMandate);
            long ends = mandate.getField("endsAt").getLong(activeMandate);
            long claimed = mandate.getField("claimedAt").getLong(activeMandate);
            // A mandate counts only when it is claimed and now lies in [beginsAt, endsAt). For
            // example, with begins 100, ends 200 and claimed 150, now 150 to 199 returns a
            // president and now 200 returns null.
            if (player == null || begins < 0L || ends <= begins || claimed <= 0L || claimed < begins
                    || claimed > now || begins > now || now >= ends) return null;
            Object raw = mandate.getField("name").get(activeMandate);
            // A name that is missing, not a String or fails safeName falls back to the UUID
            // string.
            String name = raw instanceof String text && safeName(text) ? text : player.toString();
            return new President(player, name, ends);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError failure) {
            throw unavailable(failure);
        }
    }

    public static boolean mayJudge(ServerPlayer player) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw unavailable(null);
        }
        // Level 2 players return before the council lookup, so governor's errors never reach them.
        if (player.hasPermissions(2)) return true;
        President president = governor(player.getServer(), System.currentTimeMillis());
        return president != null && president.id().equals(player.getUUID());
    }

    /**
     * Accepts 1 to 64 UTF-16 chars, not all whitespace, with no control code points.
     */
    private static boolean safeName(String value) {
        return !value.isBlank() && value.length() <= 64
                && value.codePoints().noneMatch(Character::isISOControl);
    }

    private static IllegalStateException unavailable(Throwable cause) {
        // Shape and thread errors pass a null cause; only reflective failures carry one.
        return new IllegalStateException("brivavio.error.council_unavailable", cause);
    }
}
