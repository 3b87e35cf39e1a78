/*
 * Connects Fabric's server-side lifecycle, tick, block-entity load, command registration and
 * play-connection callbacks to the library's own event holders, so listeners added to
 * LifecycleEvents, TickEvents, CommandEvents and PlayerEvents run when Fabric fires. Each bridge
 * calls invoke on the matching holder with Fabric's arguments. All wiring happens once, in
 * onInitialize, and no state is kept. Joining players are checked for required channels first, so
 * PlayerEvents.JOIN listeners only see players who passed.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.network.Network;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;

public final class ArmaLibFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ServerLifecycleEvents.SERVER_STARTING.register(server ->
                LifecycleEvents.SERVER_STARTING.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STARTED.register(server ->
                LifecycleEvents.SERVER_STARTED.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STOPPING.register(server ->
                LifecycleEvents.SERVER_STOPPING.invoke(l -> l.on(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
                LifecycleEvents.SERVER_STOPPED.invoke(l -> l.on(server)));

        // Fabric's start-of-tick callback feeds SERVER_PRE and its end-of-tick callback feeds
        // SERVER_POST; swapping them would reverse when listeners run relative to the vanilla
        // tick.
        ServerTickEvents.START_SERVER_TICK.register(server ->
                TickEvents.SERVER_PRE.invoke(l -> l.tick(server)));
        ServerTickEvents.END_SERVER_TICK.register(server ->
                TickEvents.SERVER_POST.invoke(l -> l.tick(server)));
        // Passed as a method reference, so FreshLoads.queue must accept Fabric's load-callback
        // arguments; the client initializer uses the same method for client loads.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register(FreshLoads::queue);

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                CommandEvents.REGISTER.invoke(
                        l -> l.register(dispatcher, context, selection)));

        // Players whose client lacks a required channel are disconnected before JOIN fires.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Network.missingRequired asks the predicate about each required TO_CLIENT type and
            // returns the names that fail; here a type fails when Fabric says the server cannot
            // send it to this connection. With two required channels and one registered on the
            // client, the list holds one name.
            List<String> missing = Network.missingRequired(PayloadDirection.TO_CLIENT,
                    type -> ServerPlayNetworking.canSend(handler.field_14140, type));
            if (!missing.isEmpty()) {
                ArmaLib.LOGGER.warn("Refusing {}: their client lacks required channels {}",
                        handler.field_14140.method_5820(), missing);
                var reason = class_2561.method_43470("This server requires channels your client does not have: "
                                + missing + ". Install the mod that provides them.");
                // The returned reason lists the missing names so the player knows what to install.
                sender.disconnect(reason);
                // Returning here keeps the refused connection from ever reaching
                // PlayerEvents.JOIN.
                return;
            }
            PlayerEvents.JOIN.invoke(l -> l.on(handler.field_14140));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PlayerEvents.LEAVE.invoke(l -> l.on(handler.field_14140)));
    }
}
