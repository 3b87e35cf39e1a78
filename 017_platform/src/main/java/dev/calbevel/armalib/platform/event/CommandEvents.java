package dev.calbevel.armalib.platform.event;

import com.mojang.brigadier.CommandDispatcher;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

/// Lets a mod add command-tree nodes off the loader's command registration hook.
///
/// Fired when the server builds its command tree.
public final class CommandEvents {
    /**
     * Listeners receive the dispatcher, registry access and environment as the loader hook passes
     * them, and add their nodes to that dispatcher.
     */
    public static final Event<Register> REGISTER = Event.create("command registration");

    @FunctionalInterface
    public interface Register {
        void register(
                CommandDispatcher<class_2168> dispatcher,
                class_7157 registryAccess,
                class_2170.class_5364 environment);
    }

    private CommandEvents() {
    }
}
