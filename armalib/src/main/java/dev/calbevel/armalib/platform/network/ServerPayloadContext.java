package dev.calbevel.armalib.platform.network;

import dev.calbevel.armalib.core.network.HandlerThread;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/** What a server-bound payload handler is handed. */
public interface ServerPayloadContext {

    ServerPlayer player();

    MinecraftServer server();

    /**
     * This is the thread declared for this payload when it was registered.
     */
    HandlerThread thread();

    /** Runs {@code task} on the server's main thread, running it at once if already on the main thread. */
    void queue(Runnable task);
}
