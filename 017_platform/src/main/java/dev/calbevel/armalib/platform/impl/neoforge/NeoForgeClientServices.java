/*
 * Collects client-side registrations and forwards client game events for NeoForge. Key mappings,
 * block entity renderers, reload listeners, item renderers and core shaders are queued in static
 * lists, and each queue is guarded by its own RegistrationWindow. `install` adds one mod-bus
 * listener per kind, which closes that window and then replays the queue into NeoForge's event. A
 * queued entry reaches NeoForge only if it is added before that replay runs. Game-bus listeners
 * forward client tick, player connection, frame, level render stage and shutdown events to
 * armalib's event hubs, passing the `Minecraft` singleton where listeners take it.
 */
package dev.calbevel.armalib.platform.impl.neoforge;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.calbevel.armalib.core.network.PayloadCatalog;
import dev.calbevel.armalib.core.registry.RegistrationWindow;
import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;
import dev.calbevel.armalib.platform.impl.ClientResources;
import dev.calbevel.armalib.platform.impl.ClientServices;
import dev.calbevel.armalib.platform.impl.LevelRenderHooks;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Binds {@link ClientServices} onto NeoForge's client setup events. */
public final class NeoForgeClientServices implements ClientServices {
    /**
     * Keeps the block entity type as a supplier, so the type is only looked up in `register`, when
     * the renderer event fires.
     */
    private record Renderer<T extends BlockEntity>(Supplier<? extends BlockEntityType<? extends T>> type,
                                                   BlockEntityRendererProvider<T> provider) {
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(type.get(), provider);
        }
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so an `add` that happens during a replay
     * cannot raise ConcurrentModificationException in the `forEach`.
     */
    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    private static final List<Renderer<?>> RENDERERS = new CopyOnWriteArrayList<>();
    private record ReloadListener(ResourceLocation id, PreparableReloadListener listener) {}
    private static final List<ReloadListener> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();
    private record ItemRenderer(Supplier<BlockEntityWithoutLevelRenderer> renderer,
                                List<Supplier<? extends ItemLike>> items) {}
    private static final List<ItemRenderer> ITEM_RENDERERS = new CopyOnWriteArrayList<>();
    private record CoreShader(ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> onLoad) {}
    private static final List<CoreShader> SHADERS = new CopyOnWriteArrayList<>();

    // Each window is closed when its NeoForge event fires.
    private static final RegistrationWindow ITEM_WINDOW = new RegistrationWindow("item renderer registration");
    private static final RegistrationWindow SHADER_WINDOW = new RegistrationWindow("core shader registration");

    private static final RegistrationWindow RELOAD_WINDOW = new RegistrationWindow("client reload listener registration");
    private static final RegistrationWindow KEY_WINDOW = new RegistrationWindow("key mapping registration");
    private static final RegistrationWindow RENDERER_WINDOW = new RegistrationWindow("block entity renderer registration");

    /**
     * Must be given the mod bus for the registration events; the game-side listeners always go on
     * `NeoForge.EVENT_BUS`, whatever bus is passed.
     */
    static void install(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // The window is closed before the list is read, so whatever the window admitted
            // earlier is already in the list when it is replayed.
            KEY_WINDOW.close("NeoForge's RegisterKeyMappingsEvent");
            KEY_MAPPINGS.forEach(event::register);
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            RENDERER_WINDOW.close("NeoForge's EntityRenderersEvent.RegisterRenderers");
            RENDERERS.forEach(renderer -> renderer.register(event));
        });
        modBus.addListener((RegisterClientReloadListenersEvent event) -> {
            RELOAD_WINDOW.close("NeoForge's RegisterClientReloadListenersEvent");
            // Only the listener object is handed to NeoForge; the queued order is the order of
            // registration.
            RELOAD_LISTENERS.forEach(l -> event.registerReloadListener(l.listener()));
        });
        modBus.addListener((RegisterClientExtensionsEvent event) -> {
            ITEM_WINDOW.close("NeoForge's RegisterClientExtensionsEvent");
            for (ItemRenderer registered : ITEM_RENDERERS) {
                // `getCustomRenderer` calls the supplier on every call rather than once here, so
                // the renderer is built only when NeoForge asks for it.
                IClientItemExtensions extensions = new IClientItemExtensions() {
                    @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        return registered.renderer().get();
                    }
                };
                // Item suppliers are resolved only now, and `asItem` turns each ItemLike into its
                // Item; two suppliers give a two-element array sharing one extensions object.
                event.registerItem(extensions,
                        registered.items().stream().map(i -> i.get().asItem()).toArray(Item[]::new));
            }
        });
        modBus.addListener((RegisterShadersEvent event) -> {
            SHADER_WINDOW.close("NeoForge's RegisterShadersEvent");
            for (CoreShader shader : SHADERS) {
                // Each shader has its own try, so one failure does not stop the rest of the list
                // from registering.
                try {
                    // A shader that fails to load is reported instead of propagating.
                    event.registerShader(new ShaderInstance(event.getResourceProvider(), shader.id(), shader.format()),
                            shader.onLoad());
                } catch (IOException | RuntimeException failure) {
                    // The failure is handed to ClientResources with the shader's id, and the loop
                    // moves on to the next shader.
                    ClientResources.shaderFailed(shader.id(), failure);
                }
            }
        });

        IEventBus game = NeoForge.EVENT_BUS;
        // Pre and Post map one-to-one onto armalib's PRE and POST hubs; the tick listeners get the
        // `Minecraft` instance rather than the NeoForge event.
        game.addListener((ClientTickEvent.Pre event) -> ClientTickEvents.PRE.invoke(l -> l.tick(Minecraft.getInstance())));
        game.addListener((ClientTickEvent.Post event) -> ClientTickEvents.POST.invoke(l -> l.tick(Minecraft.getInstance())));
        game.addListener((ClientPlayerNetworkEvent.LoggingIn event) ->
                ClientPlayerEvents.fireJoin(event.getPlayer()));
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                ClientPlayerEvents.fireLeave(event.getPlayer()));
        // Clone carries both player objects, so respawn listeners can compare the old and the new
        // player.
        game.addListener((ClientPlayerNetworkEvent.Clone event) ->
                ClientPlayerEvents.fireRespawn(event.getOldPlayer(), event.getNewPlayer()));
        game.addListener((RenderFrameEvent.Post event) -> ClientFrameEvents.END.invoke(l -> l.on(Minecraft.getInstance())));
        game.addListener((RenderLevelStageEvent event) -> {
            // Only these two stages are forwarded; every other render stage is ignored.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                LevelRenderHooks.fire(LevelRenderEvents.AFTER_BLOCK_ENTITIES);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                LevelRenderHooks.fire(LevelRenderEvents.AFTER_LEVEL);
            }
        });
        game.addListener((GameShuttingDownEvent event) ->
                ClientLifecycleEvents.STOPPING.invoke(l -> l.on(Minecraft.getInstance())));
    }

    /**
     * The mapping's name is part of the requireOpen message, so a rejected call identifies which
     * mapping it was.
     */
    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KEY_WINDOW.requireOpen("key mapping " + mapping.getName());
        KEY_MAPPINGS.add(mapping);
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T> provider) {
        // Checks the window before anything is queued; the supplier is kept unresolved until the
        // renderer event.
        RENDERER_WINDOW.requireOpen("a block entity renderer");
        RENDERERS.add(new Renderer<>(type, provider));
    }

    @Override
    public void registerReloadListener(ResourceLocation id, PreparableReloadListener listener) {
        // The id is used in the window message and stored with the listener.
        RELOAD_WINDOW.requireOpen("reload listener " + id);
        RELOAD_LISTENERS.add(new ReloadListener(id, listener));
    }

    @Override
    public void registerItemRenderer(Supplier<BlockEntityWithoutLevelRenderer> renderer,
                                     List<Supplier<? extends ItemLike>> items) {
        // Renderer and items stay as suppliers until RegisterClientExtensionsEvent resolves them.
        ITEM_WINDOW.requireOpen("an item renderer");
        ITEM_RENDERERS.add(new ItemRenderer(renderer, items));
    }

    @Override
    public void registerCoreShader(ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> onLoad) {
        // The vertex format and the onLoad callback are kept, to be passed to ShaderInstance and
        // registerShader when the shader event fires.
        SHADER_WINDOW.requireOpen("core shader " + id);
        SHADERS.add(new CoreShader(id, format, onLoad));
    }

    /**
     * Needs no per-entry work here, because NeoForgePlatform binds client-bound payloads to
     * ClientNetwork when it registers the whole catalog.
     */
    @Override public void clientHandlerAttached(PayloadCatalog.Entry entry) {}

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // `getConnection` is null when the client has no server connection, and in that case the
        // method returns false.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // `hasChannel` asks whether the connection has this payload type's channel, so a peer
        // without the channel gives false.
        return connection != null && connection.hasChannel(type);
    }
}
