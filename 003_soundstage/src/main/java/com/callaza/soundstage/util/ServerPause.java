package com.callaza.soundstage.util;

import net.minecraft.server.MinecraftServer;

/**
 * Pause state of the server.
 */
public final class ServerPause {
	private ServerPause() {
	}

	/** Pause flag shared across threads, set from outside this class. */
	public static volatile boolean clientPaused;

	/** Whether the server reports itself as paused. */
	public static boolean isPaused(MinecraftServer server) {
		// This reads only the server's own state and does not look at clientPaused.
		return server.method_54809();
	}
}
