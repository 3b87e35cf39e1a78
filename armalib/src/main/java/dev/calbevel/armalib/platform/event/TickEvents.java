/*
 * Holds two shared events, one labelled before and one after each server tick; listeners implement
 * ServerTick and receive the MinecraftServer.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.MinecraftServer;

public final class TickEvents {
    public static final Event<ServerTick> SERVER_PRE = Event.create("server tick (pre)");
    public static final Event<ServerTick> SERVER_POST = Event.create("server tick (post)");

    private TickEvents() {
    }

    @FunctionalInterface
    public interface ServerTick {
        void tick(MinecraftServer server);
    }
}
