/*
 * Provides armalib's common platform services on NeoForge, used on both client and server.
 * `install` puts payload registration and creative tab filling on the mod bus, and forwards server
 * lifecycle, server tick, command registration and player login and logout from the game bus to
 * armalib's event hubs. Registries are backed by a fresh DeferredRegister per `registrar` call,
 * and `commit` attaches it to the owning mod's bus. Creative tab additions are queued and replayed
 * whenever NeoForge builds a tab's contents. Payloads are not registered one by one as they are
 * declared: the whole PayloadCatalog is read once, when RegisterPayloadHandlersEvent fires.
 */
package dev.calbevel.armalib.platform.impl.neoforge;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The NeoForge {@link PlatformServices}. */
public final class NeoForgePlatform implements PlatformServices {
    /**
     * Pairs a target tab key with the item suppliers to add to it; `appendToCreativeTab` copies
     * the list before storing it.
     */
    private record TabAppend(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {}
    /**
     * Has no registration window, unlike the client queues: appends are read again each time a
     * tab's contents are built.
     */
    private static final List<TabAppend> TAB_APPENDS = new CopyOnWriteArrayList<>();

    static void install(IEventBus modBus) {
        modBus.addListener(NeoForgePlatform::registerPayloads);
        modBus.addListener(NeoForgePlatform::buildTabContents);

        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener((ServerAboutToStartEvent e) -> LifecycleEvents.SERVER_STARTING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStartedEvent e) -> LifecycleEvents.SERVER_STARTED.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppingEvent e) -> LifecycleEvents.SERVER_STOPPING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppedEvent e) -> LifecycleEvents.SERVER_STOPPED.invoke(l -> l.on(e.getServer())));

        game.addListener((ServerTickEvent.Pre e) -> TickEvents.SERVER_PRE.invoke(l -> l.tick(e.getServer())));
        game.addListener((ServerTickEvent.Post e) -> TickEvents.SERVER_POST.invoke(l -> l.tick(e.getServer())));

        game.addListener((RegisterCommandsEvent e) ->
                CommandEvents.REGISTER.invoke(l -> l.register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection())));

        game.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The login and logout events carry a general Player, so only ServerPlayer entities
            // are passed on to armalib's player listeners.
            if (e.getEntity() instanceof ServerPlayer player) PlayerEvents.JOIN.invoke(l -> l.on(player));
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) PlayerEvents.LEAVE.invoke(l -> l.on(player));
        });
    }

    @Override public Platform.Loader loader() { return Platform.Loader.NEOFORGE; }

    @Override public boolean isPhysicalClient() { return FMLEnvironment.dist.isClient(); }

    @Override public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }

    @Override public Path gameDirectory() { return FMLPaths.GAMEDIR.get(); }
    @Override public Path configDirectory() { return FMLPaths.CONFIGDIR.get(); }

    @Override
    public <T> RegistrarBackend<T> registrar(String modId, ResourceKey<? extends Registry<T>> registry) {
        // Every call makes a new DeferredRegister, so two registrars for the same mod and registry
        // are two separate registers, each needing its own `commit`.
        DeferredRegister<T> register = DeferredRegister.create(registry, modId);
        return new RegistrarBackend<>() {
            @Override public <V extends T> RegistryEntry<V> add(String name, Supplier<? extends V> factory) {
                // The DeferredHolder that comes back is wrapped in Entry, so callers see armalib's
                // RegistryEntry type.
                return new Entry<>(register.register(name, factory));
            }
            @Override public void commit() {
                // Attaches the register to the mod's own bus; until this runs, its deferred
                // entries are never registered.
                register.register(modBus(modId));
            }
        };
    }

    /**
     * Throws IllegalStateException if no mod with this id is loaded, or if that mod's container
     * has no event bus.
     */
    private static IEventBus modBus(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException("no mod '" + modId + "' is loaded; a Registrar takes its own mod's id"));
        IEventBus bus = container.getEventBus();
        if (bus == null) {
            throw new IllegalStateException("mod '" + modId + "' has no event bus to register on");
        }
        return bus;
    }

    /**
     * Adapts a DeferredHolder, whose key and holder are typed by the registry type T, to an entry
     * typed by the value type V.
     */
    private record Entry<T, V extends T>(DeferredHolder<T, V> deferred) implements RegistryEntry<V> {
        @Override public ResourceLocation id() { return deferred.getId(); }
        @SuppressWarnings("unchecked")
        @Override public ResourceKey<V> key() { return (ResourceKey<V>) (ResourceKey<?>) deferred.getKey(); }
        @Override public boolean isBound() { return deferred.isBound(); }
        @SuppressWarnings("unchecked")
        @Override public Holder<V> holder() { return (Holder<V>) (Holder<?>) deferred; }
        @Override public V get() { return deferred.get(); }
    }

    /**
     * Builds the type from the given blocks; `build(null)` passes no data-fixer type.
     */
    @Override
    public <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityTypes.Factory<? extends T> factory,
                                                                      boolean opOnlyData, Block... blocks) {
        // opOnlyData is not used on NeoForge.
        return BlockEntityType.Builder.of(factory::create, blocks).build(null);
    }

    @Override public CreativeModeTab.Builder creativeTabBuilder() { return CreativeModeTab.builder(); }

    @Override
    public void appendToCreativeTab(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {
        // `List.copyOf` takes a snapshot, so later changes to the caller's list are not seen, and
        // a null element throws here rather than during tab building.
        TAB_APPENDS.add(new TabAppend(tab, List.copyOf(items)));
    }

    /**
     * Runs once for each tab being built: every queued append whose key equals that tab's key adds
     * its items, resolved at this moment, in queue order.
     */
    private static void buildTabContents(BuildCreativeModeTabContentsEvent event) {
        for (TabAppend append : TAB_APPENDS) {
            if (append.tab().equals(event.getTabKey())) {
                for (Supplier<? extends ItemLike> item : append.items()) {
                    event.accept(item.get());
                }
            }
        }
    }

    @Override public void checkHandlerThread(String id, HandlerThread thread) {}

    @Override public void payloadDeclared(PayloadCatalog.Entry entry) {}

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadCatalog catalog = Network.catalog();
        // The catalog is closed before its entries are read, so the list below is final for this
        // registration.
        catalog.close("NeoForge's RegisterPayloadHandlersEvent");
        for (PayloadCatalog.Entry entry : catalog.entries()) {
            // A registrar is requested per entry, always with the same version string, so each
            // entry's thread and optional settings stay separate.
            PayloadRegistrar registrar = event.registrar("1");
            // Maps armalib's two handler threads onto NeoForge's, and the switch covers both
            // constants.
            net.neoforged.neoforge.network.registration.HandlerThread thread = switch (entry.thread()) {
                case MAIN -> net.neoforged.neoforge.network.registration.HandlerThread.MAIN;
                case NETWORK -> net.neoforged.neoforge.network.registration.HandlerThread.NETWORK;
            };
            PayloadRegistrar configured = registrar.executesOn(thread);
            // An entry the catalog does not mark as required is registered as optional, via
            // `optional()`.
            if (!catalog.isRequired(entry)) configured = configured.optional();
            register(configured, entry);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void register(PayloadRegistrar registrar,
                                                                 PayloadCatalog.Entry entry) {
        // The entry's wildcard type and codec are cast to one shared T, so `playToServer` and
        // `playToClient` can check them against each other.
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) entry.type();
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec();
        if (entry.direction() == PayloadDirection.TO_SERVER) {
            // For server-bound payloads the context's player is cast to ServerPlayer before
            // dispatch.
            registrar.playToServer(type, codec, (payload, context) ->
                    Network.dispatchToServer(entry, payload, (ServerPlayer) context.player()));
        } else {
            // Every direction other than TO_SERVER is registered as client-bound and dispatched
            // through ClientNetwork.
            registrar.playToClient(type, codec, (payload, context) ->
                    ClientNetwork.dispatch(entry, payload));
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A player without a connection yields false; otherwise the answer is whether that
        // connection has this payload type's channel.
        return player.connection != null && player.connection.hasChannel(type);
    }
}
