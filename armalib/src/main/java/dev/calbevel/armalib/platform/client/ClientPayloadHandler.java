package dev.calbevel.armalib.platform.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A client-side handler for a server-to-client payload. */
@FunctionalInterface
public interface ClientPayloadHandler<T extends CustomPacketPayload> {

	/**
	 * Reached through ClientNetwork.dispatch, on the thread declared in the payload's catalog
	 * entry.
	 */
	void handle(T payload, ClientPayloadContext context);
}
