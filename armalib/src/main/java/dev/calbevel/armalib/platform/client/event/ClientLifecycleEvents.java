package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/** Client lifecycle events. */
public final class ClientLifecycleEvents {

	/** Fired when the client is stopping. */
	public static final Event<ClientCallback> STOPPING = Event.create("client stopping");

	private ClientLifecycleEvents() {
	}

	@FunctionalInterface
	public interface ClientCallback {
		/**
		 * Receives the client instance that is stopping.
		 */
		void on(Minecraft client);
	}
}
