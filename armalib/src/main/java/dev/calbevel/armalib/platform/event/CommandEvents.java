package dev.calbevel.armalib.platform.event;

import com.mojang.brigadier.CommandDispatcher;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.CommandBuildContext;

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
                CommandDispatcher<CommandSourceStack> dispatcher,
                CommandBuildContext registryAccess,
                Commands.CommandSelection environment);
    }

    private CommandEvents() {
    }
}
