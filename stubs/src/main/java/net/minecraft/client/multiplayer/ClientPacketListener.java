// Stand-in for Minecraft's ClientPacketListener: the client's connection, carrying payloads to the host's server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * This stub hands each payload straight to NetworkRegistry for the host's server player, while the
 * game's listener writes packets to its network connection.
 */
public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(MinecraftServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    public void send(CustomPacketPayload payload) {
        NetworkRegistry.send(payload, true, serverPlayer, server, () -> serverPlayer);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type, true);
    }
}
