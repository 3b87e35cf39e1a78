/*
 * Implements the platform services on NeoForge. Environment queries go to FML, and each registrar
 * wraps its own DeferredRegister, which is committed to the owning mod's event bus. Creative-tab
 * additions are replayed from a static list whenever a tab is built, and network payloads are
 * registered in one pass from the shared catalog when RegisterPayloadHandlersEvent fires. install
 * must be called with the mod bus to attach the tab and payload listeners; it also bridges server
 * lifecycle, tick, command and player login/logout events to the platform's event holders.
 * Incoming to-server payloads are routed to Network.dispatchToServer and to-client ones to
 * ClientNetwork.dispatch.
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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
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

/**
 * The NeoForge implementation of {@link PlatformServices}: registration goes through {@link DeferredRegister}s
 * committed to the owning mod's bus, payloads through {@link RegisterPayloadHandlersEvent}, and NeoForge's events are
 * bridged to the platform's own in {@link #install}.
 */
public final class NeoForgePlatform implements PlatformServices {
    /**
     * Items appended to {@code tab} when NeoForge builds that tab's contents.
     */
    private record TabAppend(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {}

    /** Registered at any time; replayed to NeoForge's BuildCreativeModeTabContentsEvent. */
    private static final List<TabAppend> TAB_APPENDS = new CopyOnWriteArrayList<>();

    /**
     * Wires NeoForge's events into the unified surface and registers the payloads with NeoForge's registrar.
     */
    static void install(IEventBus modBus) {
        // Payload and creative-tab events fire on the mod bus; everything below listens on
        // NeoForge.EVENT_BUS.
        modBus.addListener(NeoForgePlatform::registerPayloads);
        modBus.addListener(NeoForgePlatform::buildTabContents);

        var game = NeoForge.EVENT_BUS;
        // NeoForge's about-to-start event backs the platform's SERVER_STARTING, so those listeners
        // run before the server has fully started.
        game.addListener((ServerAboutToStartEvent e) -> LifecycleEvents.SERVER_STARTING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStartedEvent e) -> LifecycleEvents.SERVER_STARTED.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppingEvent e) -> LifecycleEvents.SERVER_STOPPING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppedEvent e) -> LifecycleEvents.SERVER_STOPPED.invoke(l -> l.on(e.getServer())));

        game.addListener((ServerTickEvent.Pre e) -> TickEvents.SERVER_PRE.invoke(l -> l.tick(e.getServer())));
        game.addListener((ServerTickEvent.Post e) -> TickEvents.SERVER_POST.invoke(l -> l.tick(e.getServer())));

        game.addListener((RegisterCommandsEvent e) ->
                CommandEvents.REGISTER.invoke(l -> l.register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection())));

        game.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only ServerPlayer instances reach the platform's JOIN listeners; any other player
            // entity is skipped.
            if (e.getEntity() instanceof ServerPlayer player) PlayerEvents.JOIN.invoke(l -> l.on(player));
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) PlayerEvents.LEAVE.invoke(l -> l.on(player));
        });
    }

    @Override
    public Platform.Loader loader() {
        return Platform.Loader.NEOFORGE;
    }

    @Override
    public boolean isPhysicalClient() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public Path gameDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public <T> RegistrarBackend<T> registrar(String modId, ResourceKey<? extends Registry<T>> registry) {
        // A separate DeferredRegister is made for each registrar call, holding every entry added
        // through it until commit attaches it to the mod bus.
        var register = DeferredRegister.create(registry, modId);
        return new RegistrarBackend<T>() {
            @Override
            public <V extends T> RegistryEntry<V> add(String name, Supplier<? extends V> factory) {
                // register stores the factory and returns a DeferredHolder at once; the object is
                // created only when NeoForge fills the registry, which is why the returned entry
                // exposes isBound.
                return new Entry<>(register.register(name, factory));
            }

            @Override
            public void commit() {
                // The bus is looked up at commit time, so modId must be a loaded mod with an event
                // bus by then, or modBus throws.
                register.register(modBus(modId));
            }
        };
    }

    /**
     * The event bus of the mod {@code modId}, which a registrar commits its deferred register to. Fails with a
     * message when no such mod is loaded or it has no event bus.
     */
    private static IEventBus modBus(String modId) {
        // getModContainerById yields an Optional; an empty one becomes an IllegalStateException
        // that names the id.
        var container = ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException(
                        "no mod '" + modId + "' is loaded; a Registrar takes its own mod's id"));
        var bus = container.getEventBus();
        if (bus == null) throw new IllegalStateException("mod '" + modId + "' has no event bus to register on");
        return bus;
    }

    /** A {@link RegistryEntry} backed by NeoForge's {@link DeferredHolder}. */
    private record Entry<T, V extends T>(DeferredHolder<T, V> deferredHolder) implements RegistryEntry<V> {
        @Override
        public Identifier id() {
            return deferredHolder.getId();
        }

        @SuppressWarnings("unchecked")
        @Override
        public ResourceKey<V> key() {
            // The holder's key is typed by the registry type T, while the entry promises V. The
            // double cast through a wildcard bridges the two without any runtime check.
            return (ResourceKey<V>) (ResourceKey<?>) deferredHolder.getKey();
        }

        @Override
        public boolean isBound() {
            return deferredHolder.isBound();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Holder<V> holder() {
            // As with key(), the DeferredHolder is presented as a Holder of V by an unchecked
            // cast.
            return (Holder<V>) (Holder<?>) deferredHolder;
        }

        @Override
        public V get() {
            return deferredHolder.get();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityType<T> blockEntityType(BlockEntityTypes.Factory<? extends T> factory,
                                                                      boolean opOnlyData,
                                                                      Block... blocks) {
        // factory::create adapts the platform's factory to the constructor BlockEntityType
        // expects, and opOnlyData and the valid blocks are passed through unchanged.
        return new BlockEntityType<>(factory::create, opOnlyData, blocks);
    }

    // ---- Creative tabs ----

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }

    @Override
    public void appendToCreativeTab(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {
        // List.copyOf snapshots the caller's list, so later changes to it are not seen. The
        // suppliers themselves are called only when the tab is built.
        TAB_APPENDS.add(new TabAppend(tab, List.copyOf(items)));
    }

    /**
     * Runs once per tab being built and scans every append. A tab appended to twice gets both
     * lists, in registration order, and each supplier is called anew on every build.
     */
    private static void buildTabContents(BuildCreativeModeTabContentsEvent event) {
        for (var append : TAB_APPENDS) {
            if (append.tab().equals(event.getTabKey())) {
                for (var item : append.items()) event.accept(item.get());
            }
        }
    }

    // ---- Payload registration ----

    @Override
    public void checkHandlerThread(String id, HandlerThread thread) {
    }

    @Override
    public void payloadDeclared(PayloadCatalog.Entry entry) {
        // Nothing to do per declaration: every payload is registered at once in registerPayloads.
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        var catalog = Network.catalog();
        // The catalog is closed before it is read, so a payload declared after this event is
        // refused instead of missing from the registration.
        catalog.close("NeoForge's RegisterPayloadHandlersEvent");
        for (var entry : catalog.entries()) {
            // A fresh registrar, with version "1", is taken for each entry, so the thread and
            // optional settings of one payload do not carry over to the next.
            var registrar = event.registrar("1");
            // The switch maps the platform's handler thread enum onto NeoForge's constant of the
            // same name.
            var thread = switch (entry.thread()) {
                case MAIN -> net.neoforged.neoforge.network.registration.HandlerThread.MAIN;
                case NETWORK -> net.neoforged.neoforge.network.registration.HandlerThread.NETWORK;
            };
            registrar = registrar.executesOn(thread);
            // A non-required payload must be optional or it will disconnect clients that lack it.
            if (!catalog.isRequired(entry)) registrar = registrar.optional();
            register(registrar, entry);
        }
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar registrar,
                                                                 PayloadCatalog.Entry entry) {
        // The catalog stores type and codec with wildcards; binding both to the same T lets them
        // be passed together to playToServer or playToClient.
        @SuppressWarnings("unchecked")
        var type = (CustomPacketPayload.Type<T>) entry.type();
        @SuppressWarnings("unchecked")
        var codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) entry.codec();
        // Only TO_SERVER payloads get a server handler; every other direction is registered as
        // play-to-client.
        if (entry.direction() == PayloadDirection.TO_SERVER) {
            // The cast to ServerPlayer is made because play-to-server payloads are handled on the
            // server, where the sending player is a ServerPlayer.
            registrar.playToServer(type, codec,
                    (payload, ctx) -> Network.dispatchToServer(entry, payload, (ServerPlayer) ctx.player()));
        } else {
            registrar.playToClient(type, codec,
                    (payload, ctx) -> ClientNetwork.dispatch(entry, payload));
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A player with no connection yields false; otherwise hasChannel reports whether the
        // client negotiated this payload type.
        return player.connection != null && player.connection.hasChannel(type);
    }
}
