/*
 * Client-side counterpart of the server initializer: Fabric client tick, block-entity load,
 * play-connection, stopping and world-render callbacks are mapped onto the library's client event
 * holders. On join, the required TO_SERVER channels are checked with
 * ClientPlayNetworking::canSend; if any is missing the client disconnects itself and
 * ClientPlayerEvents.fireJoin is skipped. Leave events are delivered on the client thread, either
 * at once or by scheduling through the client.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;
import dev.calbevel.armalib.platform.impl.LevelRenderHooks;
import dev.calbevel.armalib.platform.network.Network;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2561;

public final class ArmaLibFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Fully qualified because the library's own ClientTickEvents is imported under the same
        // simple name; the same applies to ClientLifecycleEvents below.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.register(client ->
                ClientTickEvents.PRE.invoke(l -> l.tick(client)));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client ->
                ClientTickEvents.POST.invoke(l -> l.tick(client)));
        ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.register(FreshLoads::queue);

        // Leave a server that lacks a required channel before the join event fires.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Here a type counts as missing when ClientPlayNetworking.canSend reports the server
            // cannot accept it; any non-empty result disconnects.
            List<String> missing = Network.missingRequired(PayloadDirection.TO_SERVER,
                    ClientPlayNetworking::canSend);
            if (!missing.isEmpty()) {
                ArmaLib.LOGGER.warn("Leaving the server: it lacks required channels {}", missing);
                sender.disconnect(class_2561.method_43470(
                        "This server lacks channels your mods require: " + missing));
                // Skipping fireJoin means join listeners never run for a session this client is
                // abandoning.
                return;
            }
            ClientPlayerEvents.fireJoin(client.field_1724);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Read into a local before any deferral, so a scheduled task uses the value held at
            // disconnect time even if the field changes later.
            var player = client.field_1724;
            if (client.method_18854()) {
                // Already on the client thread: fire directly.
                ClientPlayerEvents.fireLeave(player);
            } else {
                // Queued through execute so fireLeave runs on the client thread; it then runs
                // after this callback returns, not during it.
                client.execute(() -> ClientPlayerEvents.fireLeave(player));
            }
        });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
                ClientLifecycleEvents.STOPPING.invoke(l -> l.on(client)));

        // Returning true keeps vanilla outline behaviour.
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, hit) -> {
            // The library's AFTER_BLOCK_ENTITIES stage is driven from Fabric's
            // BEFORE_BLOCK_OUTLINE callback, so its listeners run at that point in each frame.
            LevelRenderHooks.fire(LevelRenderEvents.AFTER_BLOCK_ENTITIES);
            return true;
        });
    }
}
