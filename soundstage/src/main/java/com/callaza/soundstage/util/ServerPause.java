package com.callaza.soundstage.util;

import net.minecraft.server.MinecraftServer;

/**
 * Vanilla's pause, as a single read.
 */
public final class ServerPause {

    /**
     * Pause state mirrored from the client.
     */
    public static volatile boolean clientPaused;

    private ServerPause() {}

    public static boolean isPaused(MinecraftServer server) {
        // Reads only the server's own pause flag and ignores clientPaused.
        return server.isPaused();
    }
}
