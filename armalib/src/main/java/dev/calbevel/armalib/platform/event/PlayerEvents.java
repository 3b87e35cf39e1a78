/*
 * Declares two server events that share one callback type, each listener receiving the
 * ServerPlayer concerned.
 */
package dev.calbevel.armalib.platform.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.server.level.ServerPlayer;

/// Fires when a player joins or leaves the server.
public final class PlayerEvents {
    public static final Event<Connection> JOIN = Event.create("player join");
    /**
     * Uses the same Connection callback as JOIN, so one method can serve both events.
     */
    public static final Event<Connection> LEAVE = Event.create("player leave");

    @FunctionalInterface
    public interface Connection {
        void on(ServerPlayer player);
    }

    private PlayerEvents() {
    }
}
