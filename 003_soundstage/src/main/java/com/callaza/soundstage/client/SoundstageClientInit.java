/*
 * Sets up the mod's client side. init registers network handling, per-tick updates, block entity
 * and item renderers, render pipelines, level-render hooks and a reload listener. The render hooks
 * tie StaticMesh and ClientAudioReceiver to each frame. The leave and level-changed handlers clear
 * the client-side audio, video, subtitle, display and mesh state, so state held for one level is
 * dropped when the player leaves or moves on. The open*Screen methods wrap a block entity in a GUI
 * screen and pass it to class_310.method_1551().method_1507. Registration is reached only through
 * clientEntrypoint, because clientSetup does nothing.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.RigStaging;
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

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4013;
import net.minecraft.class_638;

import org.slf4j.LoggerFactory;

public class SoundstageClientInit {
    /**
     * This is the only caller of init shown here, and init has no guard, so a second call would
     * register every listener and renderer again.
     */
    public static void clientEntrypoint() {
        init();
    }

    public static void clientSetup() {
        // no-op
    }

    /**
     * Speaker and receiver block entities both open AudioPlayerScreen through its two
     * constructors. Each screen replaces whatever screen method_1507 currently shows.
     */
    public static void openSpeakerScreen(SpeakerBlockEntity sbe) {
        class_310.method_1551().method_1507(new AudioPlayerScreen(sbe));
    }
    public static void openReceiverScreen(ReceiverBlockEntity cbe) {
        class_310.method_1551().method_1507(new AudioPlayerScreen(cbe));
    }

    public static void openSpeakerConfigScreen(SpeakerBlockEntity sbe) {
        class_310.method_1551().method_1507(new SpeakerConfigScreen(sbe));
    }

    public static void openDisplayScreen(ScreenBlockEntity screen) {
        class_310.method_1551().method_1507(new DisplayScreen(screen));
    }

    /** Subscribed in {@link #init()}. */
    public static final ClientPlayerEvents.LevelChanged ON_LEVEL_CHANGED = new ClientPlayerEvents.LevelChanged() {
        // Clears the same state as the LEAVE handler in init but leaves LiveInputClient running,
        // because only leaving calls shutdown. A new cache that needs clearing must be added to
        // both lists.
        @Override
        public void on(class_638 oldLevel, class_638 newLevel) {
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

        // There are three post-tick listeners. AudioDecoder::tick takes the client object
        // directly, and the video receivers and now-playing cards share one listener, so within it
        // they tick in that order.
        ClientTickEvents.POST.register(mc -> LiveInputClient.tick());
        ClientTickEvents.POST.register(AudioDecoder::tick);
        ClientTickEvents.POST.register(mc -> {
            ClientVideoReceivers.tick();
            NowPlayingCards.tick();
        });
        // Remove the Linux share output when the client stops.
        ClientLifecycleEvents.STOPPING.register(mc -> LinuxShareOutput.removeIfCreated());

        // Block entity renderers
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        // All five speaker block entity types share SpeakerBlockEntityRenderer, so its constructor
        // has to accept each of them. Receivers and screens get their own renderers.
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SATELLITE_SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.CENTER_SPEAKER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SUBWOOFER_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.PARTY_BOX_BLOCK_ENTITY, SpeakerBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.RECEIVER_BLOCK_ENTITY, ReceiverBlockEntityRenderer::new);
        ClientRegistration.blockEntityRenderer(ModBlockEntities.SCREEN_BLOCK_ENTITY, ScreenBlockEntityRenderer::new);

        // Either rig stage with "no-item-renderer" skips registering the block-item renderer.
        if (RigStaging.sessionStages("soundstage:item-and-cabinet-drawn", "no-item-renderer")
                || RigStaging.sessionStages("soundstage:item-icons", "no-item-renderer")) {
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: red control — the item renderer is not registered (rig soundstage:item-and-cabinet-drawn)");
        } else {
            // Registers BlockItemRenderer.Unbaked.CODEC under the id soundstage:block_item, which
            // happens only when neither rig stage is active.
            ClientRegistration.specialModelRenderer(
                    class_2960.method_60655("soundstage", "block_item"),
                    BlockItemRenderer.Unbaked.CODEC
            );
        }
        // SPIDER_PIPELINE's callback calls spiderCompiled, while the no-depth pipeline's callback
        // ignores the compiled result. The no-depth pipeline may be null, and it is registered
        // only when it is present.
        ClientRegistration.renderPipeline(SoundstageRenderTypes.SPIDER_PIPELINE, compiled -> SoundstageRenderTypes.spiderCompiled());
        if (SoundstageRenderTypes.SPIDER_NO_DEPTH_PIPELINE != null) {
            ClientRegistration.renderPipeline(SoundstageRenderTypes.SPIDER_NO_DEPTH_PIPELINE, compiled -> {});
        }

        // Flush deferred static meshes and end the audio render frame after block entities.
        LevelRenderEvents.AFTER_BLOCK_ENTITIES.register(context -> {
            StaticMesh.flushDeferred();
            ClientAudioReceiver.endRenderFrame();
        });
        // Screen overlays draw after the level.
        LevelRenderEvents.AFTER_LEVEL.register(context ->
                ScreenOverlay.drawAfterLevel(context.modelView(), context.projection()));

        // Shuts down live input first and then clears the same caches as ON_LEVEL_CHANGED. The
        // tick listeners stay registered and keep running against the emptied state.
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

        // A resource reload invalidates every StaticMesh, as leaving does. The cast to class_4013
        // gives the lambda its functional-interface target, and the rm argument is ignored.
        ClientRegistration.reloadListener(
                class_2960.method_60655("soundstage", "static_meshes"),
                (class_4013) rm -> StaticMesh.invalidateAll()
        );
    }
}
