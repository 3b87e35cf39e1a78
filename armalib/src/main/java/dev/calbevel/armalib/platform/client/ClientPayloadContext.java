package dev.calbevel.armalib.platform.client;

import dev.calbevel.armalib.core.network.HandlerThread;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** What a reacting client receives beside the payload itself. */
public interface ClientPayloadContext {

	Minecraft client();

	/**
	 * The player as read when the handler was invoked, not when the payload arrived.
	 */
	LocalPlayer player();

	/** The thread the handler declared. */
	HandlerThread thread();

	/** Runs work on the main client thread, queueing it when called from another thread. */
	void queue(Runnable task);
}
