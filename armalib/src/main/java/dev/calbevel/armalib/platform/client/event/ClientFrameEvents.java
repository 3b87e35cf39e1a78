package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/** Frame-granular client hooks, firing every rendered frame rather than every game tick. */
public final class ClientFrameEvents {

	/** Fired once per rendered frame, at its end. */
	public static final Event<Frame> END = Event.create("client frame end");

	private ClientFrameEvents() {
	}

	/** Called once per frame. */
	@FunctionalInterface
	public interface Frame {
		/**
		 * Runs every rendered frame, so frame rate rather than tick rate sets how often; keep the
		 * work small.
		 */
		void on(Minecraft client);
	}
}
