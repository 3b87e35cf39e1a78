package dev.calbevel.armalib.platform.network;

import net.minecraft.class_8710;

/** Handles one server-bound payload on the server. */
@FunctionalInterface
public interface ServerPayloadHandler<T extends class_8710> {

    /**
     * Runs under the thread guard for the payload's declared thread.
     */
    void handle(T payload, ServerPayloadContext context);
}
