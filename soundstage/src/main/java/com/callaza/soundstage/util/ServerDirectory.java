package com.callaza.soundstage.util;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Where the server keeps its files. */
public final class ServerDirectory {

	private ServerDirectory() {}

	/** The server's directory. */
	public static Path of(MinecraftServer server) {
		// The path as the server reports it, with nothing created or resolved here.
		return server.getServerDirectory();
	}
}
