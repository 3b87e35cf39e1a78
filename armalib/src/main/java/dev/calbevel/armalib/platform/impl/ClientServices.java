package dev.calbevel.armalib.platform.impl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;

import dev.calbevel.armalib.core.network.PayloadCatalog;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Loader-provided client-only services.
 *
 * <p>This is an implementation interface, not the API: it imports client-only types, so it is only used on the
 * physical client.
 */
public interface ClientServices {
    /** Register a keybind with the loader. */
    void registerKeyMapping(KeyMapping mapping);

    /** Register a keybind category with the loader. */
    void registerKeyCategory(KeyMapping.Category category);

    /** Register a block entity renderer. {@code type} is resolved only when the renderer is bound. */
    <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider);

    /** Register a client reload listener under {@code id}. */
    void registerReloadListener(Identifier id, PreparableReloadListener listener);

    /**
     * Register a special item model renderer type under {@code id}. On NeoForge, whose equivalent runs on its own
     * event, it records the pair for replay when that event fires.
     */
    void registerSpecialModelRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec);

    /**
     * Register a render pipeline, compiled when the client loads shaders — on a resource reload, not at once.
     */
    void registerRenderPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled);

    /**
     * Note that a client-side listener now sits on {@code entry}'s channel.
     */
    void clientHandlerAttached(PayloadCatalog.Entry entry);

    /** Send {@code payload} to the server the client is connected to. */
    void sendToServer(CustomPacketPayload payload);

    /** Whether the current server connection accepts the channel {@code type}. */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);
}
