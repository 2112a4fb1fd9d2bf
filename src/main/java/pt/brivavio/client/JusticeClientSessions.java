/*
 * Tracks session UUIDs, read from JSON state, that the client has closed. accepts rejects later
 * states that name a closed session, and states with no readable session id always pass.
 */
package pt.brivavio.client;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.UUID;

public final class JusticeClientSessions {
    private static final LinkedHashSet<UUID> CLOSED = new LinkedHashSet<>();

    private JusticeClientSessions() {
    }

    public static void close(JsonObject state) {
        UUID id = id(state);
        if (id == null) return;
        CLOSED.add(id);
        // Insertion order makes the first iterated id the oldest, so only the 256 most recent
        // closes are kept.
        while (CLOSED.size() > 256) {
            CLOSED.remove(CLOSED.iterator().next());
        }
    }

    public static boolean accepts(JsonObject state) {
        UUID id = id(state);
        return id == null || !CLOSED.contains(id);
    }

    private static UUID id(JsonObject state) {
        try {
            return state.has("session") ? UUID.fromString(state.get("session").getAsString()) : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
