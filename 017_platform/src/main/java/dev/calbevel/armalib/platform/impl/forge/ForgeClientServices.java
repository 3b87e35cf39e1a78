/*
 * Queues client-side registrations (key mappings, block entity renderers, reload listeners, item
 * renderers and core shaders) in static lists, each guarded by its own RegistrationWindow. install
 * adds one mod-bus listener per kind; when its Forge event fires, the listener closes the window
 * and then replays the whole list into that event. From then on, the matching register method
 * rejects new entries. install also routes game-bus events (client ticks, player
 * login/logout/respawn, frame end, level render stages and shutdown) to the library's client event
 * hubs. The payload methods read the client's current connection on each call, and each copes with
 * it being absent.
 */
package dev.calbevel.armalib.platform.impl.forge;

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
import dev.calbevel.armalib.platform.network.compat.CustomPacketPayload;
import dev.calbevel.armalib.platform.network.compat.Payloads;

import java.io.IOException;
import java.lang.reflect.Field;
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
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.network.event.EventNetworkChannel;

/**
 * Forge backend for the client-only {@link ClientServices}. Loaded only on the physical client.
 *
 * <p>Registrations are <em>queued</em> and flushed into Forge's lifecycle events when those fire
 * on the mod event bus. Every flush closes its registration window first, so a registration
 * arriving after its event is rejected instead of being silently lost.</p>
 */
public final class ForgeClientServices implements ClientServices {

    /**
     * Pairs the block entity type with its renderer provider so the generic type can be named
     * during the flush.
     */
    private record Renderer<T extends BlockEntity>(
        Supplier<? extends BlockEntityType<? extends T>> type,
        BlockEntityRendererProvider<T> renderer) {
        /**
         * The type supplier is only resolved here, at flush time, so the block entity type need
         * not exist yet when the renderer is queued.
         */
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(type.get(), renderer);
        }
    }

    /**
     * Copy-on-write lists let each flush iterate over a snapshot, so an add arriving during a
     * forEach cannot throw ConcurrentModificationException.
     */
    private static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    private static final List<Renderer<?>> RENDERERS = new CopyOnWriteArrayList<>();
    private static final List<PreparableReloadListener> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<ItemRenderer> ITEM_RENDERERS = new CopyOnWriteArrayList<>();
    private static final List<CoreShader> SHADERS = new CopyOnWriteArrayList<>();

    /**
     * Per-event registration windows, each closed by the matching handler below as it fires, so a
     * later registration is rejected rather than silently lost.
     */
    private static final RegistrationWindow ITEM_WINDOW = new RegistrationWindow("item renderer registration");
    private static final RegistrationWindow SHADER_WINDOW = new RegistrationWindow("core shader registration");
    private static final RegistrationWindow RELOAD_WINDOW = new RegistrationWindow("client reload listener registration");
    private static final RegistrationWindow KEY_WINDOW = new RegistrationWindow("key mapping registration");
    private static final RegistrationWindow RENDERER_WINDOW = new RegistrationWindow("block entity renderer registration");

    /**
     * Forge's {@code Item.renderProperties} field, looked up reflectively on first use.
     */
    private static Field renderProperties;

    /**
     * Each call adds every handler again, so a second call would make each list be replayed twice
     * into its event.
     */
    static void install(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // Closing before the replay means a later registerKeyMapping fails loudly instead of
            // landing in a list that has already been read.
            KEY_WINDOW.close("Forge's RegisterKeyMappingsEvent");
            KEY_MAPPINGS.forEach(event::register);
        });
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            RENDERER_WINDOW.close("Forge's EntityRenderersEvent.RegisterRenderers");
            RENDERERS.forEach(renderer -> renderer.register(event));
        });
        modBus.addListener((RegisterClientReloadListenersEvent event) -> {
            RELOAD_WINDOW.close("Forge's RegisterClientReloadListenersEvent");
            RELOAD_LISTENERS.forEach(event::registerReloadListener);
        });
        // The item flush runs as work queued through enqueueWork, and its window only closes when
        // that work runs, so item renderers are still accepted until then.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            ITEM_WINDOW.close("Forge's FMLClientSetupEvent");
            for (ItemRenderer entry : ITEM_RENDERERS) {
                // One extensions object shared by all items of this entry; the renderer is taken
                // from its supplier on each request.
                IClientItemExtensions extensions = new IClientItemExtensions() {
                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        return entry.renderer().get();
                    }
                };
                // Each item supplier is resolved here, so the items must exist by client setup; a
                // supplier that throws stops the remaining entries.
                for (Supplier<? extends ItemLike> item : entry.items()) {
                    // setRenderProperties needs an Item, so the ItemLike is turned into its Item
                    // before the shared extensions object is stored on it.
                    setRenderProperties(item.get().m_5456_(), extensions);
                }
            }
        }));
        modBus.addListener((RegisterShadersEvent event) -> {
            SHADER_WINDOW.close("Forge's RegisterShadersEvent");
            for (CoreShader shader : SHADERS) {
                // The try sits inside the loop, so a shader that fails to build is reported
                // through ClientResources.shaderFailed and the loop moves on to the next one.
                try {
                    event.registerShader(new ShaderInstance(
                            event.getResourceProvider(), shader.id(), shader.format()), shader.onLoad());
                } catch (IOException | RuntimeException failure) {
                    ClientResources.shaderFailed(shader.id(), failure);
                }
            }
        });
        // The game bus posts client tick phases, player network events and the renderer events
        MinecraftForge.EVENT_BUS.<TickEvent.ClientTickEvent>addListener(event -> {
            // Only START counts as the pre-tick; every other phase is treated as post, so each
            // client tick fires PRE once and POST once.
            if (event.phase == TickEvent.Phase.START) {
                ClientTickEvents.PRE.invoke(client -> client.tick(Minecraft.m_91087_()));
            } else {
                ClientTickEvents.POST.invoke(client -> client.tick(Minecraft.m_91087_()));
            }
        });
        MinecraftForge.EVENT_BUS.<ClientPlayerNetworkEvent.LoggingIn>addListener(event ->
            ClientPlayerEvents.fireJoin(event.getPlayer()));
        MinecraftForge.EVENT_BUS.<ClientPlayerNetworkEvent.LoggingOut>addListener(event ->
            ClientPlayerEvents.fireLeave(event.getPlayer()));
        MinecraftForge.EVENT_BUS.<ClientPlayerNetworkEvent.Clone>addListener(event ->
            ClientPlayerEvents.fireRespawn(event.getOldPlayer(), event.getNewPlayer()));
        MinecraftForge.EVENT_BUS.<TickEvent.RenderTickEvent>addListener(event -> {
            // Fires once per frame, after it has been rendered.
            if (event.phase == TickEvent.Phase.END) {
                ClientFrameEvents.END.invoke(client -> client.on(Minecraft.m_91087_()));
            }
        });
        MinecraftForge.EVENT_BUS.<RenderLevelStageEvent>addListener(event -> {
            // Only these two stages are forwarded; every other RenderLevelStageEvent stage is
            // ignored.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                LevelRenderHooks.fire(LevelRenderEvents.AFTER_BLOCK_ENTITIES);
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                LevelRenderHooks.fire(LevelRenderEvents.AFTER_LEVEL);
            }
        });
        // The game shutting down is the client's stopping point.
        MinecraftForge.EVENT_BUS.<GameShuttingDownEvent>addListener(event ->
            ClientLifecycleEvents.STOPPING.invoke(client -> client.on(Minecraft.m_91087_())));
    }

    /**
     * The field is cached after the first successful lookup; if the lookup fails, the field stays
     * null and the next call tries again.
     */
    private static void setRenderProperties(Item item, IClientItemExtensions extensions) {
        try {
            if (renderProperties == null) {
                renderProperties = Item.class.getDeclaredField("renderProperties");
                renderProperties.setAccessible(true);
            }
            renderProperties.set(item, extensions);
        } catch (ReflectiveOperationException failure) {
            // The failure escapes the queued setup work, naming the item that could not take its
            // renderer.
            throw new IllegalStateException(
                "cannot give " + item + " its item renderer on Forge", failure);
        }
    }

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        // requireOpen rejects the call once the handler has closed the window, so nothing is added
        // after the list was replayed.
        KEY_WINDOW.requireOpen("key mapping " + mapping.m_90860_());
        KEY_MAPPINGS.add(mapping);
    }

    @Override
    public <T extends BlockEntity> void registerBlockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T> renderer) {
        // The type supplier is stored without being resolved; Renderer.register resolves it during
        // the flush.
        RENDERER_WINDOW.requireOpen("a block entity renderer");
        RENDERERS.add(new Renderer<>(type, renderer));
    }

    @Override
    public void registerReloadListener(ResourceLocation id, PreparableReloadListener listener) {
        // The id only appears in the rejection message; the listener is queued without it.
        RELOAD_WINDOW.requireOpen("reload listener " + id);
        RELOAD_LISTENERS.add(listener);
    }

    @Override
    public void registerItemRenderer(Supplier<BlockEntityWithoutLevelRenderer> renderer,
                                      java.util.List<Supplier<? extends ItemLike>> items) {
        ITEM_WINDOW.requireOpen("an item renderer");
        // The items list is stored as given and only read when the client-setup work runs.
        ITEM_RENDERERS.add(new ItemRenderer(renderer, items));
    }

    @Override
    public void registerCoreShader(ResourceLocation id, VertexFormat format,
                                    Consumer<ShaderInstance> onLoad) {
        SHADER_WINDOW.requireOpen("core shader " + id);
        SHADERS.add(new CoreShader(id, format, onLoad));
    }

    @Override
    public void clientHandlerAttached(PayloadCatalog.Entry entry) {
        // Nothing to do on Forge.
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // With no connection the payload is dropped without error, so callers that need to know
        // first should check canSendToServer.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        if (connection == null) {
            return;
        }
        // The packet is sent with the payload type's id as its channel id, and the body is encoded
        // by Payloads.encode.
        connection.m_104955_(new ServerboundCustomPayloadPacket(
            payload.type().id(), Payloads.encode(payload, connection.m_105152_())));
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // Returns true only when three checks all pass: there is a connection, ForgePlatform knows
        // a channel for the type, and that channel reports the remote side present. For example,
        // with no connection the result is false whatever the channel.
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        EventNetworkChannel channel = ForgePlatform.channel(type);
        return connection != null && channel != null
            && channel.isRemotePresent(connection.m_104910_());
    }

    /** A renderer and the items it is bound to, paired for the item-setup flush. */
    private record ItemRenderer(Supplier<BlockEntityWithoutLevelRenderer> renderer,
                                 java.util.List<Supplier<? extends ItemLike>> items) {
    }

    /** A core shader and its post-load hook, paired for the shader-registration flush. */
    private record CoreShader(ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> onLoad) {
    }

    /**
     * Unlike sendToServer, this still decodes when there is no connection, passing null to
     * Payloads.decode in place of the value taken from the connection.
     */
    static <T extends CustomPacketPayload> T decodeOnClient(
            PayloadCatalog.Entry entry, FriendlyByteBuf bytes) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return Payloads.decode(entry, bytes, connection == null ? null : connection.m_105152_());
    }
}
