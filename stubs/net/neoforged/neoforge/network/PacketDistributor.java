// Stand-in for NeoForge's PacketDistributor: each payload goes through its StreamCodec, then to
// its handler. Serverbound payloads come from the player the local client is attached to; a
// clientbound one reaches the client only when it is attached to that player.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor
{
    private PacketDistributor()
    {
    }

    public static void sendToServer(CustomPacketPayload payload)
    {
        Player player = Minecraft.getInstance().player;
        if (player == null) throw new IllegalStateException("Cannot send serverbound payloads on the client when not connected to a server");
        deliver(PayloadRegistrar.TO_SERVER, payload, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload)
    {
        if (Minecraft.getInstance().player != player) return;
        deliver(PayloadRegistrar.TO_CLIENT, payload, player);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(java.util.Map<ResourceLocation, PayloadRegistrar.Registration<?>> map, CustomPacketPayload payload, Player player)
    {
        PayloadRegistrar.Registration registration = map.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, payload);
        Object received = registration.codec().decode(buffer);
        registration.handler().handle(received, () -> player);
    }
}
