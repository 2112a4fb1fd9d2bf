/*
 * Defines the two custom payloads, an Action carrying an operation name plus JSON text and a
 * Snapshot carrying JSON text only. Each pairs its wire type id with a StreamCodec that writes and
 * reads UTF strings under the same length caps, so a string above a cap fails to encode on the
 * sender or to decode on the receiver.
 */
package pt.brivavio.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class JusticePackets {
    private JusticePackets() {}

    public record Action(String operation, String json) implements CustomPacketPayload {
        /**
         * The ids brivavio:action and brivavio:snapshot identify the payloads on the wire,
         * so both sides must use the same ids.
         */
        public static final Type<Action> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("brivavio", "action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                StreamCodec.of((buffer, packet) -> {
                    // Operation names are capped at 24 characters, so names such as "court_..."
                    // must stay short.
                    buffer.writeUtf(packet.operation, 24);
                    // Action JSON is capped at 8192 characters, far below the 524288 allowed for
                    // snapshots, because requests are small and snapshots carry whole views.
                    buffer.writeUtf(packet.json, 8192);
                }, buffer -> new Action(buffer.readUtf(24), buffer.readUtf(8192)));

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("brivavio", "snapshot"));
        /**
         * The cap matches the size check in JusticeNetwork.send.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC =
                StreamCodec.of((buffer, packet) -> buffer.writeUtf(packet.json, 524288),
                        buffer -> new Snapshot(buffer.readUtf(524288)));

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }
}
