// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, carrying payloads to the host's client.
package net.minecraft.server.network;

import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final BlockableEventLoop<?> client;
    private final Supplier<Player> clientPlayer;

    public ServerGamePacketListenerImpl(ServerPlayer player, BlockableEventLoop<?> client, Supplier<Player> clientPlayer) {
        this.player = player;
        this.client = client;
        this.clientPlayer = clientPlayer;
    }

    /**
     * Goes straight to NetworkRegistry and the host's client loop, not over a network connection
     * as in Minecraft.
     */
    public void send(CustomPacketPayload payload) {
        NetworkRegistry.send(payload, false, player, client, clientPlayer);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return client != null && NetworkRegistry.hasChannel(type, false);
    }
}
