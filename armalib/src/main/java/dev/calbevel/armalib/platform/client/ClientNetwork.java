package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.impl.ClientServicesHolder;
import dev.calbevel.armalib.platform.impl.PayloadThreadFault;
import dev.calbevel.armalib.platform.network.Network;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client-side payload plumbing: which server payloads the client listens for, and sending to the
 * server only once it is known the server will accept it.
 *
 * <p>Attach a handler to each clientbound payload here during client initialisation; then use
 * {@link #sendToServer(CustomPacketPayload)} and {@link #canSend(CustomPacketPayload.Type)}.
 */
public final class ClientNetwork {

	/** Payload ids already warned about, so a continuous stream cannot flood the log. */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	private ClientNetwork() {
	}

	/** Attaches the handler for a server-to-client payload. */
	public static <T extends CustomPacketPayload> void handle(CustomPacketPayload.Type<T> type, ClientPayloadHandler<T> handler) {
		Objects.requireNonNull(type, "type");
		// The payload id in string form is the catalog key that canSend and sendToServer also look
		// up.
		String id = type.id().toString();
		Network.catalog().attachClientHandler(id, handler);
		// Runs after attaching, so the entry looked up here already has the handler in the
		// catalog.
		ClientServicesHolder.CLIENT.clientHandlerAttached(Network.catalog().find(id));
	}

	/**
	 * Whether the client may currently send the payload to the server. Also checks that the payload
	 * was registered as serverbound.
	 */
	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		// The direction check runs first, whatever the connection state, so a wrongly registered
		// payload is caught even while unsendable.
		Network.catalog().require(type.id().toString(), PayloadDirection.TO_SERVER);
		return ClientServicesHolder.CLIENT.canSendToServer(type);
	}

	/**
	 * Sends to the server when, and only when, it can receive that payload, logging the skip
	 * otherwise.
	 *
	 * @return whether the payload was sent
	 */
	public static boolean sendToServer(CustomPacketPayload payload) {
		Network.catalog().require(payload.type().id().toString(), PayloadDirection.TO_SERVER);
		// A skip is logged and reported as false, never thrown, so callers need not check canSend
		// first.
		if (!ClientServicesHolder.CLIENT.canSendToServer(payload.type())) {
			Network.skipped(payload.type().id().toString(), "the server");
			return false;
		}
		ClientServicesHolder.CLIENT.sendToServer(payload);
		return true;
	}

	/** Routes a received clientbound payload to its handler on the declared thread. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void dispatch(PayloadCatalog.Entry entry, T payload) {
		Object handler = entry.handler();
		if (handler == null) {
			// Set.add returns false for an id already present, so each id warns at most once per
			// run.
			if (WARNED.add(entry.id())) {
				ArmaLib.LOGGER.warn(
					"Payload {} arrived but no client handler was attached to it; attach one with " +
						"ClientNetwork.handle during client initialisation",
					entry.id()
				);
			}
			return;
		}

		Minecraft client = Minecraft.getInstance();
		// The context is built inside the task, so player is read when the handler runs, not
		// when the payload arrived.
		PayloadThreadFault.run(entry.thread(), client.isSameThread(), client,
			() -> ((ClientPayloadHandler<T>) handler)
				.handle(payload, new Context(client, client.player, entry.thread())));
	}

	private record Context(Minecraft client, LocalPlayer player, HandlerThread thread) implements ClientPayloadContext {
		@Override
		public void queue(Runnable task) {
			// Already on the client thread, the task runs inline, ahead of whatever the caller
			// does next, instead of being queued.
			if (client.isSameThread()) {
				task.run();
			} else {
				client.execute(task);
			}
		}
	}
}
