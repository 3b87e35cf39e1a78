package dev.calbevel.armalib.platform.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handles one server-bound payload on the server. */
@FunctionalInterface
public interface ServerPayloadHandler<T extends CustomPacketPayload> {

    /**
     * Runs under the thread guard for the payload's declared thread.
     */
    void handle(T payload, ServerPayloadContext context);
}
