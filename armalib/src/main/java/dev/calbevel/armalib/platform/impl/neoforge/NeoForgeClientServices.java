/*
 * Collects client-side registrations (key categories and mappings, block entity renderers, reload
 * listeners, special model renderers) in static lists and replays them into the matching NeoForge
 * mod-bus events once install has attached its listeners. Render pipelines are handed on to
 * ClientResources rather than kept here. Each kind has its own RegistrationWindow: a register
 * method calls requireOpen before adding, and the event listener closes that window before
 * replaying. A registration that arrives after its event is therefore refused instead of silently
 * lost. install also bridges NeoForge's game-bus client events to the platform's own event
 * holders, and sending goes straight through NeoForge's client packet distributor.
 */
package dev.calbevel.armalib.platform.impl.neoforge;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * NeoForge's {@link ClientServices}. Registrations are collected and replayed into NeoForge's registration events
 * when those fire; {@link #install(IEventBus)} wires the listeners.
 */
public final class NeoForgeClientServices implements ClientServices {
    /** A renderer whose block entity type is held as a supplier and resolved only when NeoForge's event fires. */
    private record Renderer<T extends BlockEntity, S extends BlockEntityRenderState>(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider) {
        /**
         * The supplier is resolved only here, when RegisterRenderers fires, so the block entity
         * type only has to be registered by then, not when the renderer was registered.
         */
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(type.get(), provider);
        }
    }

    /** Registered at any time; replayed to NeoForge's RegisterKeyMappingsEvent once that event fires. */
    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    /**
     * Replayed before KEY_MAPPINGS in the key listener, so every category is registered with
     * NeoForge before any mapping is.
     */
    private static final List<KeyMapping.Category> KEY_CATEGORIES = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let registrations be appended from any thread while a listener's forEach
     * walks a stable snapshot.
     */
    private static final List<Renderer<?, ?>> RENDERERS = new CopyOnWriteArrayList<>();
    private record ReloadListener(Identifier id, PreparableReloadListener listener) {}
    private static final List<ReloadListener> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();
    private record SpecialRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {}
    private static final List<SpecialRenderer> SPECIAL_RENDERERS = new CopyOnWriteArrayList<>();
    /** Once the NeoForge event these lists replay into has fired, a later registration would never reach the
     * loader, so registering at all is the mistake. */
    private static final RegistrationWindow SPECIAL_WINDOW = new RegistrationWindow("special model renderer registration");
    /** Closed alongside {@link #RELOAD_WINDOW}: pipelines are compiled by a listener added on the same event. */
    private static final RegistrationWindow PIPELINE_WINDOW = new RegistrationWindow("render pipeline registration");
    private static final RegistrationWindow RELOAD_WINDOW = new RegistrationWindow("client reload listener registration");
    private static final RegistrationWindow KEY_WINDOW = new RegistrationWindow("key mapping registration");
    private static final RegistrationWindow RENDERER_WINDOW = new RegistrationWindow("block entity renderer registration");

    /**
     * Must run with the mod's own bus before these events fire: registration events go on modBus,
     * per-frame and per-tick events on NeoForge.EVENT_BUS.
     */
    static void install(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // The window is closed before the replay, so anything registered during the replay is
            // refused rather than appended to a list whose snapshot is already being iterated.
            KEY_WINDOW.close("NeoForge's RegisterKeyMappingsEvent");
            KEY_CATEGORIES.forEach(event::registerCategory);
            KEY_MAPPINGS.forEach(event::register);
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            RENDERER_WINDOW.close("NeoForge's EntityRenderersEvent.RegisterRenderers");
            RENDERERS.forEach(renderer -> renderer.register(event));
        });
        // The pipeline compiler is added whether or not any pipeline was registered.
        modBus.addListener((AddClientReloadListenersEvent event) -> {
            RELOAD_WINDOW.close("NeoForge's AddClientReloadListenersEvent");
            // A pipeline is compiled by a listener added here, so it must refuse registrations from the same moment:
            // one that missed this event would be a registration that quietly did nothing.
            PIPELINE_WINDOW.close("NeoForge's AddClientReloadListenersEvent");
            // Reload listeners registered through this class are added first, then the pipeline
            // compiler under its fixed id.
            RELOAD_LISTENERS.forEach(entry -> event.addListener(entry.id(), entry.listener()));
            event.addListener(ClientResources.PIPELINE_COMPILER_ID, ClientResources.pipelineCompiler());
            // Order the pipeline compiler against vanilla's shader loading.
            event.addDependency(VanillaClientListeners.SHADERS, ClientResources.PIPELINE_COMPILER_ID);
        });
        modBus.addListener((RegisterSpecialModelRendererEvent event) -> {
            SPECIAL_WINDOW.close("NeoForge's RegisterSpecialModelRendererEvent");
            SPECIAL_RENDERERS.forEach(renderer -> event.register(renderer.id(), renderer.codec()));
        });
        var game = NeoForge.EVENT_BUS;
        // Minecraft.getInstance() is looked up on each event rather than captured, and each
        // listener in the platform's holder receives it.
        game.addListener((ClientTickEvent.Pre event) -> ClientTickEvents.PRE.invoke(listener -> listener.tick(Minecraft.getInstance())));
        game.addListener((ClientTickEvent.Post event) -> ClientTickEvents.POST.invoke(listener -> listener.tick(Minecraft.getInstance())));
        game.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> ClientPlayerEvents.fireJoin(event.getPlayer()));
        game.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ClientPlayerEvents.fireLeave(event.getPlayer()));
        // Clone passes both the old and the new local player, so respawn listeners can carry state
        // from one to the other.
        game.addListener((ClientPlayerNetworkEvent.Clone event) -> ClientPlayerEvents.fireRespawn(event.getOldPlayer(), event.getNewPlayer()));
        game.addListener((RenderFrameEvent.Post event) -> ClientFrameEvents.END.invoke(listener -> listener.on(Minecraft.getInstance())));
        // Each NeoForge level stage maps to exactly one platform stage constant; LevelRenderHooks
        // decides what runs for it.
        game.addListener((RenderLevelStageEvent.AfterBlockEntities event) -> LevelRenderHooks.fire(LevelRenderEvents.AFTER_BLOCK_ENTITIES));
        game.addListener((RenderLevelStageEvent.AfterLevel event) -> LevelRenderHooks.fire(LevelRenderEvents.AFTER_LEVEL));
        game.addListener((GameShuttingDownEvent event) -> ClientLifecycleEvents.STOPPING.invoke(listener -> listener.on(Minecraft.getInstance())));
    }

    @Override
    public void registerKeyCategory(KeyMapping.Category category) {
        // The description is built before the check, so category.id() is evaluated even when the
        // window is open; requireOpen uses it only in its refusal message.
        KEY_WINDOW.requireOpen("key mapping category " + category.id());
        KEY_CATEGORIES.add(category);
    }

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KEY_WINDOW.requireOpen("key mapping " + mapping.getName());
        KEY_MAPPINGS.add(mapping);
    }

    @Override
    public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider) {
        // Only the supplier is stored; the block entity type is not touched until the renderer
        // event.
        RENDERER_WINDOW.requireOpen("a block entity renderer");
        RENDERERS.add(new Renderer<>(type, provider));
    }

    @Override
    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        RELOAD_WINDOW.requireOpen("reload listener " + id);
        RELOAD_LISTENERS.add(new ReloadListener(id, listener));
    }

    @Override
    public void registerSpecialModelRenderer(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked> codec) {
        SPECIAL_WINDOW.requireOpen("special model renderer " + id);
        SPECIAL_RENDERERS.add(new SpecialRenderer(id, codec));
    }

    @Override
    public void registerRenderPipeline(RenderPipeline pipeline, Consumer<RenderPipeline> onCompiled) {
        // ClientResources keeps the pipeline and its onCompiled callback until the compiler
        // listener added in install runs.
        PIPELINE_WINDOW.requireOpen("render pipeline " + pipeline.getLocation());
        ClientResources.addPipeline(pipeline, onCompiled);
    }

    @Override
    // Nothing to track here: client handlers are attached when the payloads are registered with NeoForge.
    public void clientHandlerAttached(PayloadCatalog.Entry entry) {
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // getConnection() is null when the client is not connected to a server, which makes this
        // false; otherwise hasChannel reports whether the connection negotiated this payload type.
        var connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type);
    }
}
