/*
 * Wires the mod's client side into the platform's event and registration hooks. init registers
 * per-tick work for live input, audio decoding and the video and now-playing state, plus the
 * block-entity and item renderers, the render pipelines, and level-render hooks that flush
 * deferred meshes and end each render frame. Leaving the server or changing level clears the
 * cached audio, video, subtitle, display and now-playing state and invalidates static meshes, and
 * a resource reload invalidates those meshes too. The open* helpers replace the current screen
 * with the matching GUI for a block entity.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.LinuxShareOutput;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.client.gui.DisplayScreen;
import com.callaza.soundstage.client.gui.SpeakerConfigScreen;
import com.callaza.soundstage.client.render.BlockItemRenderer;
import com.callaza.soundstage.client.render.ReceiverBlockEntityRenderer;
import com.callaza.soundstage.client.render.RemoteItemRenderer;
import com.callaza.soundstage.client.render.ScreenBlockEntityRenderer;
import com.callaza.soundstage.client.render.ScreenOverlay;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;
import com.callaza.soundstage.client.render.SpeakerBlockEntityRenderer;
import com.callaza.soundstage.client.render.StaticMesh;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.registry.ModBlockEntities;

import dev.calbevel.armalib.platform.client.ClientRegistration;
import dev.calbevel.armalib.platform.client.event.ClientLifecycleEvents;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;
import dev.calbevel.armalib.platform.client.event.ClientTickEvents;
import dev.calbevel.armalib.platform.client.event.LevelRenderEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class SoundstageClientInit {
    /**
     * Delegates to init, so all client registration runs from this entry point.
     */
    public static void clientEntrypoint() {
        init();
    }

    public static void clientSetup() {
    }

    public static void openSpeakerScreen(SpeakerBlockEntity sbe) {
        Minecraft.getInstance().gui.setScreen(new AudioPlayerScreen(sbe));
    }

    public static void openReceiverScreen(ReceiverBlockEntity receiver) {
        Minecraft.getInstance().gui.setScreen(new AudioPlayerScreen(receiver));
    }

    /**
     * Looks up the block entity at pos in the loaded client level. It does nothing when no level
     * is loaded or the block there is not a receiver.
     */
    public static void openFromRemote(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof ReceiverBlockEntity receiver) {
            openReceiverScreen(receiver);
        }
    }

    public static void openSpeakerConfigScreen(SpeakerBlockEntity sbe) {
        Minecraft.getInstance().gui.setScreen(new SpeakerConfigScreen(sbe));
    }

    public static void openDisplayScreen(ScreenBlockEntity screen) {
        Minecraft.getInstance().gui.setScreen(new DisplayScreen(screen));
    }

    /**
     * Kept in a public field so the same handler object is registered for level changes. It runs
     * the same clears as the LEAVE handler except LiveInputClient.shutdown, so live input is not
     * shut down by a level change.
     */
    public static final ClientPlayerEvents.LevelChanged ON_LEVEL_CHANGED = new ClientPlayerEvents.LevelChanged() {
        @Override
        public void on(ClientLevel oldLevel, ClientLevel newLevel) {
            // AudioDecoder.clear nulls the listener and destroys every receiver, so handlePacket
            // drops packets until the next tick records a new listener position.
            AudioDecoder.clear();
            ClientVideoReceivers.clear();
            ClientSubtitles.clear();
            ClientDisplayInfo.clear();
            ClientSubtitleOptions.clear();
            NowPlayingCards.clear();
            StaticMesh.invalidateAll();
        }
    };

    public static void init() {
        NetworkHandler.initClient();

        ClientTickEvents.POST.register(mc -> LiveInputClient.tick());
        // Records the player's position as the listener each tick. When the level, player or
        // connection is missing, it clears all receivers, so audio stops while no world is loaded.
        ClientTickEvents.POST.register(AudioDecoder::tick);
        ClientTickEvents.POST.register(mc -> {
            ClientVideoReceivers.tick();
            NowPlayingCards.tick();
        });
        // On client shutdown, removes the Linux share output, but only if one was created.
        ClientLifecycleEvents.STOPPING.register(mc -> LinuxShareOutput.removeIfCreated());
        // The five speaker block-entity types all share SpeakerBlockEntityRenderer.
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SATELLITE_SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.CENTER_SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SUBWOOFER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.PARTY_BOX_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.RECEIVER_BLOCK_ENTITY, ReceiverBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SCREEN_BLOCK_ENTITY, ScreenBlockEntityRenderer::new);

        // Item models refer to these renderers by the soundstage ids and are decoded with each
        // renderer's Unbaked codec.
        ClientRegistration.specialModelRenderer(Identifier.fromNamespaceAndPath("soundstage", "block_item"), BlockItemRenderer.Unbaked.CODEC);
        ClientRegistration.specialModelRenderer(Identifier.fromNamespaceAndPath("soundstage", "remote"), RemoteItemRenderer.Unbaked.CODEC);

        // Each pipeline is paired with a function that returns its compiled form when the platform
        // asks for it.
        ClientRegistration.renderPipeline(SoundstageRenderTypes.SPIDER_PIPELINE, c -> SoundstageRenderTypes.spiderCompiled());
        ClientRegistration.renderPipeline(SoundstageRenderTypes.VIDEO_MIP_PIPELINE, c -> SoundstageRenderTypes.videoMipCompiled());

        // Runs once per rendered frame after block entities are drawn. Deferred static meshes are
        // flushed first, then the video and audio receivers are told the frame has ended.
        LevelRenderEvents.AFTER_BLOCK_ENTITIES.register(ctx -> {
            StaticMesh.flushDeferred();
            ClientVideoReceivers.endRenderFrame();
            ClientAudioReceiver.endRenderFrame();
        });

        // Drawn after the whole level using the frame's model-view and projection matrices.
        LevelRenderEvents.AFTER_LEVEL.register(ctx -> ScreenOverlay.drawAfterLevel(ctx.modelView(), ctx.projection()));

        // Leaving the server also shuts down live input, on top of the state that a level change
        // clears.
        ClientPlayerEvents.LEAVE.register(player -> {
            LiveInputClient.shutdown();
            AudioDecoder.clear();
            ClientVideoReceivers.clear();
            ClientSubtitles.clear();
            ClientDisplayInfo.clear();
            ClientSubtitleOptions.clear();
            NowPlayingCards.clear();
            StaticMesh.invalidateAll();
        });
        ClientPlayerEvents.LEVEL_CHANGED.register(ON_LEVEL_CHANGED);

        // A resource reload invalidates every static mesh, so meshes built from the previous
        // resources are not reused.
        ClientRegistration.reloadListener(
                Identifier.fromNamespaceAndPath("soundstage", "static_meshes"),
                (ResourceManagerReloadListener) mgr -> StaticMesh.invalidateAll());
    }
}
