package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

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

    <T> RegistrarBackend<T> registrar(String namespace, ResourceKey<? extends Registry<T>> registry);

    /// Builds a block-entity type for [blocks] through the loader. [opOnly] marks the type as
    /// operator-only.
    <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityTypes.Factory<? extends T> factory, boolean opOnly,
            Block... blocks);

    /// A builder for a new creative tab.
    CreativeModeTab.Builder creativeTabBuilder();

    /// Adds [entries] to the creative tab under [tabKey].
    void appendToCreativeTab(ResourceKey<CreativeModeTab> tabKey, List<Supplier<? extends ItemLike>> entries);

    /// Checks the handler thread declared for [channel].
    void checkHandlerThread(String channel, HandlerThread side);

    /// Records that a payload type was declared.
    void payloadDeclared(PayloadCatalog.Entry payload);

    /// Sends a payload to one player.
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /**
     * The server-side counterpart of the client's send check: whether [player] accepts payloads of
     * [type], to be asked before [sendToPlayer].
     */
    boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type);

    /// One per registry per namespace.
    interface RegistrarBackend<T> {
        <V extends T> RegistryEntry<V> add(String path, Supplier<? extends V> factory);

        /// Called after the last [add].
        void commit();
    }
}
