/*
 * Registers the mod's two payloads and routes them to their handlers. Client-to-server Action
 * packets run on the server thread and go by operation prefix to the court, work, finance or
 * general justice service. Server-to-client Snapshot packets are parsed as JSON, checked by
 * JusticeClientSessions, and passed by their kind field to one of four screens. The send helpers
 * cap a snapshot's size before it is sent, and request is the client's way to send an action.
 */
package pt.brivavio.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.brivavio.client.CourtScreen;
import pt.brivavio.client.FinanceScreen;
import pt.brivavio.client.JusticeClientSessions;
import pt.brivavio.client.JusticeScreen;
import pt.brivavio.client.WorkScreen;
import pt.brivavio.service.CourtService;
import pt.brivavio.service.FinanceService;
import pt.brivavio.service.JusticeService;
import pt.brivavio.service.WorkService;

public final class JusticeNetwork {
    private JusticeNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string "4" is the version for these payloads; NeoForge compares it between client
        // and server.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToServer(JusticePackets.Action.TYPE, JusticePackets.Action.CODEC, (packet, context) -> {
            Player player = context.player();
            // Actions that do not come from a server player are dropped without a reply.
            if (player instanceof ServerPlayer sender) {
                // enqueueWork moves handling to the main server thread; CourtRestraints throws its
                // thread error when it is called from any other thread.
                context.enqueueWork(() -> {
                    // Prefixes are tested in order, and any other operation, such as an unprefixed
                    // one, goes to JusticeService.
                    if (packet.operation().startsWith("court_")) {
                        CourtService.handle(sender, packet.operation(), packet.json());
                    } else if (packet.operation().startsWith("work_")) {
                        WorkService.handle(sender, packet.operation(), packet.json());
                    } else if (packet.operation().startsWith("finance_")) {
                        FinanceService.handle(sender, packet.operation(), packet.json());
                    } else {
                        JusticeService.handle(sender, packet.operation(), packet.json());
                    }
                });
            }
        });
        registrar.playToClient(JusticePackets.Snapshot.TYPE, JusticePackets.Snapshot.CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Catches JSON syntax errors, a non-object root, a non-string kind, and any
                    // runtime exception thrown from a screen's receive.
                    try {
                        JsonObject snapshot = JsonParser
                                .parseString(packet.json()).getAsJsonObject();
                        // Snapshots that the current client sessions do not accept are dropped
                        // before any screen sees them.
                        if (!JusticeClientSessions.accepts(snapshot)) {
                            return;
                        }
                        // A missing kind becomes an empty string and falls through to
                        // JusticeScreen; the whole JSON text is passed on, not only the parsed
                        // object.
                        String kind = snapshot.has("kind")
                                ? snapshot.get("kind").getAsString()
                                : "";
                        // Warrant snapshots share the court screen.
                        if (kind.equals("court") || kind.equals("warrant")) {
                            CourtScreen.receive(packet.json());
                        } else if (kind.equals("work")) {
                            WorkScreen.receive(packet.json());
                        } else if (kind.equals("finance")) {
                            FinanceScreen.receive(packet.json());
                        } else {
                            JusticeScreen.receive(packet.json());
                        }
                    } catch (RuntimeException ignored) {
                        // The server sent a malformed snapshot; keep the current justice view intact.
                    }
                }));
    }

    public static void send(ServerPlayer player, String json) {
        // The limit equals the Snapshot codec's 524288-character cap, so an oversized snapshot
        // fails here with an error key and is never sent.
        if (json == null || json.length() > 524288) {
            throw new IllegalArgumentException("error.brivavio.invalid_request");
        }
        PacketDistributor.sendToPlayer(player, new JusticePackets.Snapshot(json));
    }

    public static void send(ServerPlayer player, JsonObject snapshot) {
        send(player, snapshot.toString());
    }

    /**
     * Sent from the client; the Action codec limits operation to 24 characters and json to 8192,
     * so longer values fail when the packet is encoded.
     */
    public static void request(String operation, JsonObject payload) {
        PacketDistributor.sendToServer(new JusticePackets.Action(operation, payload.toString()));
    }
}
