/*
 * Holds four shared, labelled events for the phases of server start and stop; each listener is a
 * ServerCallback that receives the MinecraftServer.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.MinecraftServer;

public final class LifecycleEvents {
    public static final Event<ServerCallback> SERVER_STARTING = Event.create("server starting");
    public static final Event<ServerCallback> SERVER_STARTED = Event.create("server started");
    public static final Event<ServerCallback> SERVER_STOPPING = Event.create("server stopping");
    public static final Event<ServerCallback> SERVER_STOPPED = Event.create("server stopped");

    /**
     * Private so the class only serves as a holder of these constants.
     */
    private LifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerCallback {
        void on(MinecraftServer server);
    }
}
