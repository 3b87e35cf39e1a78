/*
 * Bridges the library's platform services onto Forge. install() hooks the mod bus and the game bus
 * and turns each Forge event into a call on the matching library event, so it must run before
 * common setup for payload channels to be built. Registrars wrap a DeferredRegister and attach it
 * to the owning mod's event bus only when commit is called. Creative-tab additions are collected
 * in TAB_APPENDS and replayed when tab contents are built. At common setup the payload catalog is
 * closed and one EventNetworkChannel per entry is created and kept in CHANNELS, which channel()
 * and canSendToPlayer later read.
 */
package dev.calbevel.armalib.platform.impl.forge;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.network.PayloadDirection;
import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.event.CommandEvents;
import dev.calbevel.armalib.platform.event.LifecycleEvents;
import dev.calbevel.armalib.platform.event.PlayerEvents;
import dev.calbevel.armalib.platform.event.TickEvents;
import dev.calbevel.armalib.platform.impl.PlatformServices;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.compat.CustomPacketPayload;
import dev.calbevel.armalib.platform.network.compat.Payloads;
import dev.calbevel.armalib.platform.registry.BlockEntityTypes;
import dev.calbevel.armalib.platform.registry.RegistryEntry;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Forge implementation of {@link PlatformServices}. */
public final class ForgePlatform implements PlatformServices {

    /**
     * One appendToCreativeTab call: the target tab key and the item suppliers to add to it, kept
     * in call order.
     */
    private record TabAppend(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {}

    /**
     * CopyOnWriteArrayList means buildTabContents iterates a snapshot, so an add during that loop
     * neither throws nor is seen by that pass.
     */
    private static final List<TabAppend> TAB_APPENDS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by payload type id and filled only by registerPayloads; an id with no channel makes
     * channel() return null.
     */
    private static final Map<ResourceLocation, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();
    /**
     * Version string every channel advertises and compares; a required channel rejects a peer
     * whose version is anything but this exact string.
     */
    private static final String PROTOCOL = "1";

    /** Installs the event-bridge listeners on the mod bus and the game bus. */
    static void install(IEventBus modBus) {
        // registerPayloads runs as work enqueued by common setup, not inside the listener call
        // itself.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(ForgePlatform::registerPayloads));
        // Tab contents are built from mod-bus events, so this listener goes on modBus, not the
        // game bus.
        modBus.addListener(ForgePlatform::buildTabContents);

        IEventBus game = MinecraftForge.EVENT_BUS;
        // Each server lifecycle event hands its MinecraftServer to every listener of the matching
        // LifecycleEvents field.
        game.addListener((ServerAboutToStartEvent e) -> LifecycleEvents.SERVER_STARTING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStartedEvent e) -> LifecycleEvents.SERVER_STARTED.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppingEvent e) -> LifecycleEvents.SERVER_STOPPING.invoke(l -> l.on(e.getServer())));
        game.addListener((ServerStoppedEvent e) -> LifecycleEvents.SERVER_STOPPED.invoke(l -> l.on(e.getServer())));

        // The server tick event fires in two phases; START goes to SERVER_PRE and any other phase
        // (the end of the tick) goes to SERVER_POST.
        game.addListener((TickEvent.ServerTickEvent e) -> {
            MinecraftServer server = e.getServer();
            if (e.phase == TickEvent.Phase.START) {
                TickEvents.SERVER_PRE.invoke(l -> l.tick(server));
            } else {
                TickEvents.SERVER_POST.invoke(l -> l.tick(server));
            }
        });

        // Dispatcher, build context and command selection are passed through unchanged.
        game.addListener((RegisterCommandsEvent e) -> CommandEvents.REGISTER.invoke(
                l -> l.register(e.getDispatcher(), e.getBuildContext(), e.getCommandSelection())));

        // Only ServerPlayer entities are forwarded; a login event for any other player type is
        // ignored. Logout below uses the same guard.
        game.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.JOIN.invoke(l -> l.on(player));
            }
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                PlayerEvents.LEAVE.invoke(l -> l.on(player));
            }
        });
    }

    @Override public Platform.Loader loader() { return Platform.Loader.FORGE; }

    /**
     * Reports the physical side, so this is true on a client even while its integrated server is
     * running.
     */
    @Override public boolean isPhysicalClient() { return FMLEnvironment.dist.isClient(); }

    @Override public boolean isModLoaded(String modId) { return ModList.get().isLoaded(modId); }

    @Override public Path gameDirectory() { return FMLPaths.GAMEDIR.get(); }

    @Override public Path configDirectory() { return FMLPaths.CONFIGDIR.get(); }

    /**
     * Each call makes a fresh DeferredRegister for this registry and mod id; add only records
     * entries, and no value exists until the register is attached by commit and the registry is
     * filled.
     */
    @Override
    public <T> PlatformServices.RegistrarBackend<T> registrar(String modId, ResourceKey<? extends Registry<T>> registry) {
        DeferredRegister<T> register = DeferredRegister.create(registry, modId);
        return new PlatformServices.RegistrarBackend<>() {
            @Override
            public <V extends T> RegistryEntry<V> add(String name, Supplier<? extends V> factory) {
                // The returned Entry stays unbound (isBound false, holder throws) until Forge has
                // filled the registry.
                return new Entry<>(register.register(name, factory));
            }

            // Fails with IllegalStateException from modBus if modId is not loaded or has no event
            // bus.
            @Override
            public void commit() {
                // The mod bus is looked up at commit time, not when the Registrar was created.
                register.register(modBus(modId));
            }
        };
    }

    /** The mod event bus of the mod with the given id. */
    private static IEventBus modBus(String modId) {
        // Example: a Registrar created with an id no loaded mod has throws here, at commit time,
        // with a message naming that id.
        ModContainer container = ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalStateException("no mod '" + modId
                        + "' is loaded; a Registrar takes its own mod's id"));
        // Only an FMLModContainer exposes an event bus here; any other container type ends in the
        // exception below.
        if (container instanceof FMLModContainer fml) {
            return fml.getEventBus();
        }
        throw new IllegalStateException("mod '" + modId + "' has no event bus to register on");
    }

    /**
     * Adapts a RegistryObject to RegistryEntry; every method reads the live object, so results
     * change once registration has happened.
     */
    private record Entry<V>(RegistryObject<V> object) implements RegistryEntry<V> {
        @Override public ResourceLocation id() { return object.getId(); }
        @Override public ResourceKey<V> key() { return object.getKey(); }
        @Override public boolean isBound() { return object.isPresent(); }

        @Override
        public Holder<V> holder() {
            // Before registration there is no holder, and the exception message carries the
            // entry's id.
            return object.getHolder().orElseThrow(() -> new IllegalStateException(object.getId() + " is not registered yet"));
        }

        @Override
        public V get() { return object.get(); }
    }

    @Override
    public <T extends BlockEntity> BlockEntityType<T> blockEntityType(
            BlockEntityTypes.Factory<? extends T> factory, boolean opOnlyData, Block... blocks) {
        return BlockEntityType.Builder.m_155273_(factory::create, blocks).m_58966_(null);
    }

    @Override public CreativeModeTab.Builder creativeTabBuilder() { return CreativeModeTab.builder(); }

    @Override
    public void appendToCreativeTab(ResourceKey<CreativeModeTab> tab, List<Supplier<? extends ItemLike>> items) {
        // List.copyOf takes a snapshot, so later changes to the caller's list are not seen, and a
        // null element throws at once; the suppliers themselves are only called when the tab is
        // built.
        TAB_APPENDS.add(new TabAppend(tab, List.copyOf(items)));
    }

    /**
     * Every recorded append is checked against the tab being built, and each matching supplier is
     * called here, so it must return a registered item by then.
     */
    private static void buildTabContents(BuildCreativeModeTabContentsEvent event) {
        for (TabAppend append : TAB_APPENDS) {
            // Tabs are matched by ResourceKey equality with the event's tab key.
            if (append.tab().equals(event.getTabKey())) {
                for (Supplier<? extends ItemLike> item : append.items()) {
                    event.m_246326_(item.get());
                }
            }
        }
    }

    // ==== Networking =======================================================================================

    @Override public void checkHandlerThread(String id, HandlerThread thread) {}

    /**
     * Declarations need no per-payload work on Forge because registerPayloads reads every entry
     * from the catalog in one pass.
     */
    @Override
    public void payloadDeclared(PayloadCatalog.Entry entry) {
        // Channels are assembled in one batch at common setup (below); there is nothing to do per payload.
    }

    /**
     * Closes the payload catalog and builds one channel per payload, wiring inbound traffic to the common dispatcher.
     *
     * <p>Required payloads accept only the exact protocol version; optional ones also accept a remote side that lacks
     * the channel.
     */
    private static void registerPayloads() {
        PayloadCatalog catalog = Network.catalog();
        // The catalog is closed before the loop, and the loop builds channels only for the entries
        // the catalog returns at that point.
        catalog.close("Forge's FMLCommonSetupEvent");

        for (PayloadCatalog.Entry entry : catalog.entries()) {
            ResourceLocation id = entry.type().id();
            // Example: a required entry accepts only "1"; an optional one accepts "1" or a peer
            // that lacks the channel altogether.
            Predicate<String> accepted = catalog.isRequired(entry)
                    ? v -> PROTOCOL.equals(v)
                    : NetworkRegistry.acceptMissingOr(PROTOCOL);
            // The channel is named by the payload type id, and client and server use the same
            // acceptance predicate.
            EventNetworkChannel channel = NetworkRegistry.ChannelBuilder.named(id)
                    .networkProtocolVersion(() -> PROTOCOL)
                    .clientAcceptedVersions(accepted)
                    .serverAcceptedVersions(accepted)
                    .eventNetworkChannel();
            // The listener captures its entry, so receive knows the declared direction and handler
            // thread without looking anything up.
            channel.addListener(event -> receive(entry, event));
            CHANNELS.put(id, channel);
        }
    }

    /** Decodes and dispatches a play-phase payload arriving in the entry's direction. Login-phase events are skipped. */
    private static <T extends CustomPacketPayload> void receive(PayloadCatalog.Entry entry, NetworkEvent event) {
        // Login-phase events on these channels are returned from without being handled.
        if (event instanceof NetworkEvent.ServerCustomPayloadLoginEvent || event instanceof NetworkEvent.ClientCustomPayloadLoginEvent) {
            return;
        }

        FriendlyByteBuf bytes = event.getPayload();
        // A missing payload buffer is dropped without marking the packet handled.
        if (bytes == null) {
            return;
        }

        NetworkEvent.Context context = event.getSource().get();
        NetworkDirection direction = context.getDirection();

        // The entry's declared direction and the actual network direction must both point to the
        // server; any other pairing falls to the next branch or is ignored.
        if (entry.direction() == PayloadDirection.TO_SERVER && direction == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer player = context.getSender();
            // Without a sending player there is nobody to dispatch to, so the packet is dropped.
            if (player == null) {
                return;
            }
            // Decoding happens before the thread choice, so both dispatch paths receive an already
            // decoded payload.
            T payload = Payloads.decode(entry, bytes, player.f_8924_.m_206579_());
            // NETWORK handlers run right away on the thread that received the packet; all others
            // are queued.
            if (entry.thread() == HandlerThread.NETWORK) {
                Network.dispatchToServer(entry, payload, player);
            } else {
                // Handled on the main thread instead of the network thread.
                context.enqueueWork(() -> Network.dispatchToServer(entry, payload, player));
            }
            // Marked handled even when dispatch was only queued.
            context.setPacketHandled(true);
        } else if (entry.direction() == PayloadDirection.TO_CLIENT && direction == NetworkDirection.PLAY_TO_CLIENT) {
            // Client-bound payloads are decoded through ForgeClientServices rather than with a
            // player's registry access.
            T payload = ForgeClientServices.decodeOnClient(entry, bytes);
            if (entry.thread() == HandlerThread.NETWORK) {
                ClientNetwork.dispatch(entry, payload);
            } else {
                // Handled on the main thread instead of the network thread.
                context.enqueueWork(() -> ClientNetwork.dispatch(entry, payload));
            }
            context.setPacketHandled(true);
        }
        // Wrong direction for this channel's payload: ignored rather than thrown.
    }

    /**
     * Returns null for a type that got no channel during registerPayloads.
     */
    static EventNetworkChannel channel(CustomPacketPayload.Type<?> type) {
        return CHANNELS.get(type.id());
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The packet's channel id is the payload's type id, the same id registerPayloads named the
        // channel with, and the payload body is encoded by Payloads.encode.
        player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(payload.type().id(), Payloads.encode(payload, player.f_8924_.m_206579_())));
    }

    @Override
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        EventNetworkChannel channel = channel(type);
        // Short-circuits: false when the type has no channel or f_8906_ is null, and only
        // otherwise asks whether the remote side has the channel.
        return channel != null && player.f_8906_ != null && channel.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * The message points at the usual cause: a payload declared after registerPayloads ran and so
     * never got a channel.
     */
    static void warnMissing(String id) {
        ArmaLib.LOGGER.warn("Payload {} has no Forge channel; was it declared after common setup?", id);
    }

}
