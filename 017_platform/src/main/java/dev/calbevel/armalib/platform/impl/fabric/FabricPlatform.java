/*
 * Connects the loader-neutral platform services to Fabric. Loader and directory queries go to
 * FabricLoader. Registrations are queued by a registrar and only created and registered when
 * commit() runs. Block entity types and creative tab contents are built through Fabric builders
 * and item group events. Each declared payload is registered with Fabric's payload type registry,
 * and serverbound payloads also get a global receiver that hands them to Network.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.core.registry.BindOnce;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.impl.OpOnlyBlockEntityTypes;
import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1761;
import net.minecraft.class_1935;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Fabric implementation of {@link PlatformServices}.
 */
public final class FabricPlatform implements PlatformServices {
    @Override
    public Platform.Loader loader() {
        return Platform.Loader.FABRIC;
    }

    @Override
    public boolean isPhysicalClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isModLoaded(final String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path gameDirectory() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public <T> RegistrarBackend<T> registrar(
        final String modId, final class_5321<? extends class_2378<T>> registry) {
        // add() only records a Pending entry and returns it unbound. Nothing reaches the game
        // registry, and no factory runs, until commit() is called.
        return new RegistrarBackend<>() {
            private final List<Pending<T, ?>> pending = new ArrayList<>();

            @Override
            public <V extends T> RegistryEntry<V> add(final String name, final Supplier<? extends V> factory) {
                // The entry's key combines the target registry's key with an id built from modId
                // and the given name, so every entry of this registrar shares the mod's namespace.
                var entry = new Pending<T, V>(
                    class_5321.method_29179(registry, class_2960.method_60655(modId, name)), factory);
                pending.add(entry);
                return entry;
            }

            @Override
            public void commit() {
                // Looks the live registry up by the id of the registry key and casts it to the
                // element type. A missing registry throws before any pending entry is created, so
                // a failed commit leaves all entries unbound.
                class_2378<T> target = (class_2378<T>) class_7923.field_41167.method_10223(keyId(registry));
                if (target == null) {
                    throw new IllegalStateException("no registry " + keyId(registry));
                }
                // Entries are registered in the order add() was called.
                for (Pending<T, ?> entry : pending) {
                    entry.register(target);
                }
            }
        };
    }

    /**
     * Gives the id part of a key, used both for the registry lookup and for the BindOnce labels.
     */
    private static class_2960 keyId(final class_5321<?> key) {
        return key.method_29177();
    }

    /**
     * An entry held until {@code commit()} registers it; keeps the created value and its holder.
     */
    private static final class Pending<T, V extends T> implements RegistryEntry<V> {
        private final class_5321<T> key;
        private final Supplier<? extends V> factory;
        /**
         * Set once by register(); isBound() and get() read it.
         */
        private final BindOnce<V> value;
        private final BindOnce<class_6880<V>> holder;

        Pending(final class_5321<T> key, final Supplier<? extends V> factory) {
            this.key = key;
            this.factory = factory;
            this.value = new BindOnce<>(keyId(key).toString());
            // A separate label marks the holder's BindOnce, so its messages can be told apart from
            // the value's.
            this.holder = new BindOnce<>(keyId(key) + " (holder)");
        }

        /**
         * The factory is first called here, so the value is created at commit time, not when it
         * was added.
         */
        void register(final class_2378<T> registry) {
            V created = factory.get();
            // The created value is registered first and bound after. If registration throws,
            // neither the value nor the holder is bound.
            class_6880.class_6883 handle = class_2378.method_47984(registry, key, created);
            value.bind(created);
            holder.bind(handle);
        }

        @Override
        public class_2960 id() {
            return keyId(key);
        }

        @Override
        public class_5321<V> key() {
            // Unchecked cast: it returns the same key object, retyped to the entry's value type.
            return (class_5321<V>) key;
        }

        @Override
        public boolean isBound() {
            // Reports only the value binding; the holder is bound immediately after it in
            // register().
            return value.isBound();
        }

        @Override
        public class_6880<V> holder() {
            return holder.get();
        }

        @Override
        public V get() {
            return value.get();
        }
    }

    @Override
    public <T extends class_2586> class_2591<T> blockEntityType(
        final BlockEntityTypes.Factory<? extends T> factory, final boolean opOnlyData, final class_2248... blocks) {
        // The block entity type is built from the factory's create method and the given blocks.
        class_2591<T> type = FabricBlockEntityTypeBuilder.create(factory::create, blocks).build();
        if (opOnlyData) {
            // Types built with opOnlyData are recorded in OpOnlyBlockEntityTypes; others are
            // returned without being tracked.
            OpOnlyBlockEntityTypes.add(type);
        }
        return type;
    }

    @Override
    public class_1761.class_7913 creativeTabBuilder() {
        return FabricItemGroup.builder();
    }

    @Override
    public void appendToCreativeTab(
        final class_5321<class_1761> tab, final List<Supplier<? extends class_1935>> items) {
        // The copy fixes the supplier list at call time, so later changes to the caller's list do
        // not reach the listener. List.copyOf rejects null elements.
        List<Supplier<? extends class_1935>> copy = List.copyOf(items);
        ItemGroupEvents.modifyEntriesEvent(tab).register(entries -> {
            // Suppliers are resolved each time the tab's entries event fires, not here, so the
            // items only need to exist by then.
            for (Supplier<? extends class_1935> item : copy) {
                entries.method_45421(item.get());
            }
        });
    }

    /**
     * Accepts every id and thread without a check.
     */
    @Override
    public void checkHandlerThread(final String id, final HandlerThread thread) {
        // Nothing to check on Fabric.
    }

    @Override
    public void payloadDeclared(final PayloadCatalog.Entry entry) {
        register(entry);
    }

    /**
     * Casts the entry's type and codec to a shared payload type T so both Fabric registry calls
     * type-check.
     */
    private static <T extends class_8710> void register(final PayloadCatalog.Entry entry) {
        class_8710.class_9154<T> type = (class_8710.class_9154<T>) entry.type();
        class_9139<? super class_9129, T> codec =
            (class_9139<? super class_9129, T>) entry.codec();
        if (entry.direction() == PayloadDirection.TO_SERVER) {
            PayloadTypeRegistry.playC2S().register(type, codec);
            // Only serverbound payloads get a receiver here, and it forwards the payload and the
            // sending player to Network.dispatchToServer.
            ServerPlayNetworking.registerGlobalReceiver(type,
                (payload, context) -> Network.dispatchToServer(entry, payload, context.player()));
        } else {
            // Any direction other than TO_SERVER registers the type as clientbound only; no
            // receiver is added here.
            PayloadTypeRegistry.playS2C().register(type, codec);
        }
    }

    @Override
    public void sendToPlayer(final class_3222 player, final class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public boolean canSendToPlayer(
        final class_3222 player, final class_8710.class_9154<?> type) {
        // Delegates to Fabric, which reports whether this player can receive the given payload
        // type.
        return ServerPlayNetworking.canSend(player, type);
    }
}
