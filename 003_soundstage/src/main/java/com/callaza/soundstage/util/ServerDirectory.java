package com.callaza.soundstage.util;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * The server's root directory.
 */
public final class ServerDirectory {
	private ServerDirectory() {
	}

	/** The server's working directory. */
	public static Path of(MinecraftServer server) {
		// The path comes from the given server, so each server instance supplies its own root.
		return server.method_3831();
	}
}
