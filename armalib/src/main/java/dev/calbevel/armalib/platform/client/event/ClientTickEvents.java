package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/** {@code PRE} and {@code POST} client tick events. */
public final class ClientTickEvents {

	/** Fired before the client does its work for the tick. */
	public static final Event<ClientTick> PRE = Event.create("client tick (pre)");

	/** Fired after the client has done its work for the tick. */
	public static final Event<ClientTick> POST = Event.create("client tick (post)");

	private ClientTickEvents() {
	}

	@FunctionalInterface
	public interface ClientTick {
		/**
		 * Listeners on PRE see the client before its tick work and listeners on POST after it;
		 * choose the event by which state is needed.
		 */
		void tick(Minecraft client);
	}
}
