/*
 * Fabric implementation of ClientServices: each request is forwarded to the matching Fabric client
 * API for key bindings, block-entity renderers, reload listeners, built-in item renderers, core
 * shaders and play networking. Most registrations happen right away; shader registration waits for
 * Fabric's shader callback. Reload listeners are wrapped in Named so Fabric gets an id, and
 * payload receivers send each payload with its catalog entry to ClientNetwork.dispatch. The class
 * keeps no state of its own.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.platform.impl.ClientResources;
import dev.calbevel.armalib.platform.impl.ClientServices;

import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_293;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_5614;
import net.minecraft.class_5944;
import net.minecraft.class_756;
import net.minecraft.class_8710;

public final class FabricClientServices implements ClientServices {
    @Override
    public void registerKeyMapping(class_304 mapping) {
        KeyBindingHelper.registerKeyBinding(mapping);
    }

    @Override
    public <T extends class_2586> void registerBlockEntityRenderer(Supplier<? extends class_2591<? extends T>> type,
                                                                 class_5614<T> provider) {
        // The type supplier is resolved right away, so the block-entity type must already exist
        // when this is called.
        BlockEntityRendererRegistry.register(type.get(), provider);
    }

    @Override
    public void registerReloadListener(net.minecraft.class_2960 id, class_3302 listener) {
        // Fabric's helper takes identifiable listeners, so the vanilla listener is wrapped in
        // Named to carry the given id.
        net.fabricmc.fabric.api.resource.ResourceManagerHelper
                .get(net.minecraft.class_3264.field_14188)
                .registerReloadListener(new Named(id, listener));
    }

    @Override
    public void registerItemRenderer(Supplier<class_756> renderer,
                                          List<Supplier<? extends net.minecraft.class_1935>> items) {
        // One adapter is shared by every listed item, and renderer.get() runs on each draw instead
        // of at registration, so the renderer is looked up lazily. The cast gives the lambda
        // Fabric's renderer interface as its target.
        var draw = (BuiltinItemRendererRegistry.DynamicItemRenderer)
                (stack, context, pose, buffers, light, overlay) ->
                        renderer.get().method_3166(stack, context, pose, buffers, light, overlay);
        // Three suppliers lead to three register calls with the same adapter; an empty list
        // registers nothing.
        for (var item : items) {
            BuiltinItemRendererRegistry.INSTANCE.register(item.get(), draw);
        }
    }

    @Override
    public void registerCoreShader(net.minecraft.class_2960 id,
                                   class_293 format,
                                   java.util.function.Consumer<class_5944> onLoad) {
        // Capturing id, format and onLoad defers the real registration until Fabric fires the
        // callback; each call to this method adds one more callback.
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            try {
                context.register(id, format, onLoad);
            } catch (java.io.IOException | RuntimeException failure) {
                // Log and skip the shader rather than let the failure escape the callback.
                ClientResources.shaderFailed(id, failure);
            }
        });
    }

    /// Gives a vanilla reload listener the Fabric id it is registered under, forwarding
    /// everything else to it.
    private record Named(net.minecraft.class_2960 id, class_3302 listener)
            implements net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener {
        @Override
        public net.minecraft.class_2960 getFabricId() {
            return id;
        }

        /**
         * Reloading is passed through with every argument unchanged, so the wrapped listener keeps
         * its own preparation and apply steps on the given executors.
         */
        @Override
        public java.util.concurrent.CompletableFuture<Void> method_25931(
                class_3302.class_4045 barrier, class_3300 resources,
                net.minecraft.class_3695 preparationProfiler,
                net.minecraft.class_3695 reloadProfiler,
                java.util.concurrent.Executor backgroundExecutor,
                java.util.concurrent.Executor gameExecutor) {
            return listener.method_25931(barrier, resources, preparationProfiler, reloadProfiler,
                    backgroundExecutor, gameExecutor);
        }

        @Override
        public String method_22322() {
            return listener.method_22322();
        }
    }

    @Override
    public void clientHandlerAttached(dev.calbevel.armalib.core.network.PayloadCatalog.Entry entry) {
        // Delegates to the generic helper so the entry's wildcard payload type can be bound to a
        // type variable for the receiver.
        receive(entry);
    }

    // Generic so the receiver's payload type lines up with the entry's payload type.
    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void receive(dev.calbevel.armalib.core.network.PayloadCatalog.Entry entry) {
        // The unchecked cast fixes T for this registration. The receiver ignores the context and
        // hands the payload, together with the entry it was registered for, to
        // ClientNetwork.dispatch.
        ClientPlayNetworking.registerGlobalReceiver((class_8710.class_9154<T>) entry.type(),
                (payload, context) -> dev.calbevel.armalib.platform.client.ClientNetwork.dispatch(entry, payload));
    }

    @Override
    public void sendToServer(class_8710 payload) {
        // No connection or channel check is made here; canSendToServer is the separate query for
        // that.
        ClientPlayNetworking.send(payload);
    }

    @Override
    public boolean canSendToServer(class_8710.class_9154<?> type) {
        // The null check short-circuits: without a connection the result is false and Fabric's
        // canSend is never asked.
        var connection = class_310.method_1551().method_1562();
        return connection != null && ClientPlayNetworking.canSend(type);
    }
}
