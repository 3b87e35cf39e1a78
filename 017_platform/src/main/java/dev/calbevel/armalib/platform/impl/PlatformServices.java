package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1761;
import net.minecraft.class_1935;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8710;

/// Loader-specific backend for the shared core surfaces.
public interface PlatformServices {
    /**
     * Reports which loader backs this implementation.
     */
    Platform.Loader loader();

    boolean isPhysicalClient();

    boolean isModLoaded(String modId);

    Path gameDirectory();

    Path configDirectory();

    <T> RegistrarBackend<T> registrar(String namespace, class_5321<? extends class_2378<T>> registry);

    /// Builds a block-entity type for [blocks] through the loader. [opOnly] marks the type as
    /// operator-only.
    <T extends class_2586> class_2591<T> blockEntityType(
            BlockEntityTypes.Factory<? extends T> factory, boolean opOnly,
            class_2248... blocks);

    /// A builder for a new creative tab.
    class_1761.class_7913 creativeTabBuilder();

    /// Adds [entries] to the creative tab under [tabKey].
    void appendToCreativeTab(class_5321<class_1761> tabKey, List<Supplier<? extends class_1935>> entries);

    /// Checks the handler thread declared for [channel].
    void checkHandlerThread(String channel, HandlerThread side);

    /// Records that a payload type was declared.
    void payloadDeclared(PayloadCatalog.Entry payload);

    /// Sends a payload to one player.
    void sendToPlayer(class_3222 player, class_8710 payload);

    /**
     * The server-side counterpart of the client's send check: whether [player] accepts payloads of
     * [type], to be asked before [sendToPlayer].
     */
    boolean canSendToPlayer(class_3222 player, class_8710.class_9154<?> type);

    /// One per registry per namespace.
    interface RegistrarBackend<T> {
        <V extends T> RegistryEntry<V> add(String path, Supplier<? extends V> factory);

        /// Called after the last [add].
        void commit();
    }
}
