// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Takes one payload, whereas NeoForge's version also accepts more as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }
}
