package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.network.PayloadCatalog;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1935;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3302;
import net.minecraft.class_5614;
import net.minecraft.class_5944;
import net.minecraft.class_756;
import net.minecraft.class_8710;

/// Loader-specific backend for the client-only surface.
public interface ClientServices {
    /// Registers a client keybind.
    void registerKeyMapping(class_304 mapping);

    /// Binds a block-entity renderer provider to its type.
    <T extends class_2586> void registerBlockEntityRenderer(Supplier<? extends class_2591<? extends T>> type, class_5614<T> provider);

    /// Registers a client resource reload listener under [id].
    void registerReloadListener(class_2960 id, class_3302 listener);

    /// Binds one item renderer to every listed item.
    void registerItemRenderer(Supplier<class_756> renderer, List<Supplier<? extends class_1935>> items);

    /// Registers a core shader; [onLoad] receives the loaded program.
    void registerCoreShader(class_2960 id, class_293 format, Consumer<class_5944> onLoad);

    /// Binds a payload's client-side receiver to the client dispatch.
    void clientHandlerAttached(PayloadCatalog.Entry entry);

    /// Sends a payload to the server.
    void sendToServer(class_8710 payload);

    /// Whether a connection exists and the server accepts payloads of [type].
    boolean canSendToServer(class_8710.class_9154<?> type);
}
