/*
 * Declares the mod's packet types with the armalib networking layer and holds the server-side
 * handlers for them. init declares ten server-to-client types with their codecs and handler
 * threads, and on a dedicated server two of them depend on RigStaging; it also registers thirteen
 * client-to-server types with handlers. initClient attaches client handlers to the same ten
 * server-to-client types. Each of the twelve method-reference server handlers queues its body
 * through context.queue, drops the packet when there is no player or the player fails the 96 * 96
 * gate on method_5649 (one action is exempt), and then hands off to block entities, AudioManager
 * or a helper, most of them after a receiver trust check.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.LiveInputSessions;
import com.callaza.soundstage.audio.MetadataViewers;
import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.audio.media.MediaBrowseRequests;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.client.ClientNetworkHandler;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.LiveInputClient;
import com.callaza.soundstage.client.gui.AudioPlayerScreen;
import com.callaza.soundstage.client.gui.MediaBrowseScreen;
import com.callaza.soundstage.client.gui.NowPlayingToast;
import com.callaza.soundstage.client.video.ClientDisplayInfo;
import com.callaza.soundstage.client.video.ClientSubtitleOptions;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.item.SpeakerLinkItem;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.Players;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.platform.network.ServerPayloadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so there is no per-instance state; the handlers read everything they
 * need from the packet, the player and the level.
 */
public class NetworkHandler {

    /**
     * Every handler here except the AudioPacket one goes through context.queue before touching
     * screens or client state. AudioPacket is also the one server-to-client type that init
     * declares with HandlerThread.NETWORK, and its handler calls AudioDecoder directly.
     */
    public static void initClient() {
        ClientNetwork.handle(AudioPacket.TYPE, (payload, context) -> AudioDecoder.handlePacket(payload));
        ClientNetwork.handle(OAuthRequestS2CPacket.TYPE, (payload, context) -> context.queue(() -> ClientNetworkHandler.handleOAuthRequest(payload)));
        ClientNetwork.handle(SpeakerMetadataS2CPacket.TYPE, (payload, context) -> context.queue(() -> {
            // Metadata is applied only if an AudioPlayerScreen is the open screen when the queued
            // task runs. With any other screen, or none, the instanceof fails and the packet is
            // dropped rather than kept for later.
            class_437 currentScreen = class_310.method_1551().field_1755;
            if (currentScreen instanceof AudioPlayerScreen) ((AudioPlayerScreen)currentScreen).updateMetadata(payload);
        }));
        ClientNetwork.handle(NowPlayingS2CPacket.TYPE, (payload, context) -> context.queue(() -> {
            // When the track-change toast is off the whole packet is ignored, whatever the artwork
            // sub-toggle says.
            if (SoundstageAppearance.trackChangeToast()) {
                // Artwork only when the artwork sub-toggle is on; otherwise the toast is text-only.
                String art = SoundstageAppearance.trackChangeToastArtwork()
                        ? payload.getArtworkUrl() : "";
                NowPlayingToast.show(payload.getReceiverPos(),
                        payload.getTitle(), payload.getArtist(), art);
            }
        }));
        ClientNetwork.handle(LiveInputStateS2CPacket.TYPE, (payload, context) -> context.queue(() -> LiveInputClient.onServerState(payload)));
        ClientNetwork.handle(VideoPacket.TYPE, (payload, context) -> context.queue(() -> ClientVideoReceivers.handle(payload)));
        ClientNetwork.handle(SubtitlePacket.TYPE, (payload, context) -> context.queue(() -> ClientSubtitles.handle(payload)));
        ClientNetwork.handle(SubtitleOptionsS2CPacket.TYPE, (payload, context) -> context.queue(() -> ClientSubtitleOptions.handle(payload)));
        ClientNetwork.handle(DisplayInfoS2CPacket.TYPE, (payload, context) -> context.queue(() -> ClientDisplayInfo.handle(payload)));
        ClientNetwork.handle(MediaBrowseReplyS2CPacket.TYPE, (payload, context) -> context.queue(() -> {
            // Same pattern as the metadata handler: browse results reach a MediaBrowseScreen only
            // if it is still the open screen when the task runs; otherwise they are discarded.
            class_437 current = class_310.method_1551().field_1755;
            if (current instanceof MediaBrowseScreen) {
                ((MediaBrowseScreen) current).updateResults(payload);
            }
        }));
    }

    /**
     * Server-to-client declarations carry a codec and a thread but no handler here.
     * Client-to-server declarations also take the handler methods below.
     */
    public static void init() {
        // S2C (Server to Client)
        Network.playToClient(AudioPacket.TYPE, AudioPacket.STREAM_CODEC, HandlerThread.NETWORK);
        Network.playToClient(OAuthRequestS2CPacket.TYPE, OAuthRequestS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
        Network.playToClient(SpeakerMetadataS2CPacket.TYPE, SpeakerMetadataS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
        Network.playToClient(NowPlayingS2CPacket.TYPE, NowPlayingS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
        Network.playToClient(LiveInputStateS2CPacket.TYPE, LiveInputStateS2CPacket.STREAM_CODEC, HandlerThread.MAIN);

        // Streamed video to clients watching a display. On a dedicated server the rig
        // soundstage:dedicated-video leaves it undeclared and logs the failure instead.
        if (Platform.isClient() || !RigStaging.serverStages("soundstage:dedicated-video", "undeclared-video")) {
            // The || short-circuits, so RigStaging.serverStages is called only when
            // Platform.isClient() is false. Only when it then returns true is the type left
            // undeclared and the warning logged instead.
            Network.playToClient(VideoPacket.TYPE, VideoPacket.STREAM_CODEC, HandlerThread.MAIN);
        } else {
            LoggerFactory.getLogger("Soundstage").warn(
                    "Soundstage: red control — VideoPacket is not declared on this server "
                    + "(undeclared-video), so no screen will get a picture");
        }

        // Results of a library browse, back to the one player who asked.
        Network.playToClient(MediaBrowseReplyS2CPacket.TYPE, MediaBrowseReplyS2CPacket.STREAM_CODEC, HandlerThread.MAIN);

        // Subtitle overlays relayed to clients.
        Network.playToClient(SubtitlePacket.TYPE, SubtitlePacket.STREAM_CODEC, HandlerThread.MAIN);
        // Which subtitle tracks exist and which is on.
        Network.playToClient(SubtitleOptionsS2CPacket.TYPE, SubtitleOptionsS2CPacket.STREAM_CODEC, HandlerThread.MAIN);

        // Display info for the screens. On a dedicated server the rig soundstage:dedicated-join
        // leaves it undeclared and logs the failure instead.
        if (Platform.isClient() || !RigStaging.serverStages("soundstage:dedicated-join", "undeclared-s2c")) {
            // Same short-circuit as the video declaration above, with a different rig and stage
            // name.
            Network.playToClient(DisplayInfoS2CPacket.TYPE, DisplayInfoS2CPacket.STREAM_CODEC, HandlerThread.MAIN);
        } else {
            LoggerFactory.getLogger("Soundstage").warn(
                    "Soundstage: red control — DisplayInfoS2CPacket is not declared on this server (rig soundstage:dedicated-join)");
        }

        // Live mic uplink from the client.
        Network.playToServer(LiveAudioC2SPacket.TYPE, LiveAudioC2SPacket.STREAM_CODEC, HandlerThread.NETWORK, (payload, context) ->
                LiveInputSessions.offer(context.player().method_5667(), payload.opus));

        // C2S (Client to Server)
        Network.playToServer(SpeakerControlC2SPacket.TYPE, SpeakerControlC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerControlPacket);
        // Like the speaker-control line above it, each of these is declared on HandlerThread.MAIN,
        // and its handler still wraps its body in context.queue before reading the player or the
        // level.
        Network.playToServer(SpeakerRoutingC2SPacket.TYPE, SpeakerRoutingC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerRoutingPacket);
        Network.playToServer(SpeakerAimC2SPacket.TYPE, SpeakerAimC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerAimPacket);
        Network.playToServer(SpeakerRangeC2SPacket.TYPE, SpeakerRangeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerRangePacket);
        Network.playToServer(SpeakerGrilleC2SPacket.TYPE, SpeakerGrilleC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerGrillePacket);
        Network.playToServer(QueueOpC2SPacket.TYPE, QueueOpC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleQueueOpPacket);
        Network.playToServer(SpeakerDelayC2SPacket.TYPE, SpeakerDelayC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerDelayPacket);
        Network.playToServer(SpeakerVolumeC2SPacket.TYPE, SpeakerVolumeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSpeakerVolumePacket);
        Network.playToServer(MediaBrowseRequestC2SPacket.TYPE, MediaBrowseRequestC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleMediaBrowseRequest);
        Network.playToServer(ScreenFitModeC2SPacket.TYPE, ScreenFitModeC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleScreenFitModePacket);
        Network.playToServer(SubtitleChoiceC2SPacket.TYPE, SubtitleChoiceC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleSubtitleChoicePacket);
        Network.playToServer(DisplayUnlinkC2SPacket.TYPE, DisplayUnlinkC2SPacket.STREAM_CODEC, HandlerThread.MAIN, NetworkHandler::handleDisplayUnlinkPacket);
    }

    /**
     * The speaker this player may edit — within reach, loaded, and not locked out by
     * its receiver. Null means: ignore the packet.
     */
    @Nullable
    private static SpeakerBlockEntity editableSpeaker(class_3222 player, class_2338 pos) {
        // Checks run in a fixed order: the 96 * 96 gate, then whether the block entity at pos is a
        // SpeakerBlockEntity, then canEdit. Only the last failure tells the player anything; the
        // first two return null silently. The test is >=, so a method_5649 value of exactly 9216
        // already fails.
        if (player.method_5649(pos.method_10263(), pos.method_10264(), pos.method_10260()) >= 96 * 96) return null;
        class_3218 level = Players.level(player);
        // A null result or any block entity that is not a SpeakerBlockEntity fails this
        // instanceof, so the caller gets null either way.
        if (!(WorldAccess.blockEntityIfLoaded(level, pos) instanceof SpeakerBlockEntity speaker)) return null;
        // Passing the level and player lets canEdit apply the receiver's lock. On refusal the
        // player sees the action-bar message, and null still tells the caller to drop the packet.
        if (!AbstractSpeakerBlock.canEdit(level, player, speaker)) {
            PlayerMessage.actionBar(player, class_2561.method_43470("Receiver is locked!"));
            return null;
        }
        return speaker;
    }

    private static void handleSpeakerGrillePacket(SpeakerGrilleC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            // Each queued handler returns early on a null player before any position or level is
            // read.
            if(player == null) return;

            // Stay inside the interaction radius + receiver trust, then restyle the shell.
            if(editableSpeaker(player, packet.pos) == null) return;
            class_3218 level = Players.level(player);

            // The state is re-read and its block checked separately. editableSpeaker only proves
            // the block entity's type, not that the block carries AbstractSpeakerBlock.GRILLE.
            class_2680 state = level.method_8320(packet.pos);
            if(state.method_26204() instanceof AbstractSpeakerBlock) {
                level.method_8652(packet.pos, state.method_11657(AbstractSpeakerBlock.GRILLE, packet.grille), 3);
            }
        });
    }
    
    private static void handleSpeakerRangePacket(SpeakerRangeC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            SpeakerBlockEntity be = editableSpeaker(player, packet.pos);
            if (be == null) return;

            // The client-supplied range goes straight to setRange; this handler checks no bounds.
            be.setRange(packet.range);

            // Trigger client sync
            class_3218 level = Players.level(player);
            // Passes the entity's current state as both states, so the block itself does not
            // change. The call exists only for the client sync noted above, and the aim, delay and
            // volume handlers repeat it.
            level.method_8413(packet.pos, be.method_11010(), be.method_11010(), 3);
        });
    }

    private static void handleSpeakerAimPacket(SpeakerAimC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            SpeakerBlockEntity be = editableSpeaker(player, packet.pos);
            if (be == null) return;

            // Pitch and yaw are both set before the single sync call, so one notification covers
            // both values.
            be.setPitch(packet.pitch);
            be.setYawOffset(packet.yaw);

            // Trigger client sync
            class_3218 level = Players.level(player);
            level.method_8413(packet.pos, be.method_11010(), be.method_11010(), 3);
        });
    }

    private static void handleSpeakerControlPacket(SpeakerControlC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            // Share-stop is exempt from the reach check.
            if (packet.action != SpeakerControlC2SPacket.Action.SHARE_STOP
                    && player.method_5649(packet.pos.method_10263(), packet.pos.method_10264(), packet.pos.method_10260()) >= 96 * 96) return;

            // The player and all three payload fields are passed on whatever the action, so any
            // per-action lock or validation lives in AudioManager.handleControl.
            AudioManager.get().handleControl(packet.pos, packet.action, packet.stringData, packet.intData, packet.longData, player);
        });
    }

    private static void handleSpeakerDelayPacket(SpeakerDelayC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            SpeakerBlockEntity be = editableSpeaker(player, packet.pos);
            if (be == null) return;

            // The delay in milliseconds is passed on unchecked, exactly like range and volume in
            // the neighbouring handlers.
            be.setDelayMs(packet.delayMs);

            // Trigger client sync
            class_3218 level = Players.level(player);
            level.method_8413(packet.pos, be.method_11010(), be.method_11010(), 3);
        });
    }

    private static void handleSpeakerVolumePacket(SpeakerVolumeC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            SpeakerBlockEntity be = editableSpeaker(player, packet.pos);
            if (be == null) return;
            // The percentage is handed to setVolumePercent without a bounds check in this handler.
            be.setVolumePercent(packet.volumePercent);
            // Trigger client sync
            class_3218 level = Players.level(player);
            level.method_8413(packet.pos, be.method_11010(), be.method_11010(), 3);
        });
    }

    /**
     * Answer a library browse for the receiver at the packet's position.
     *
     * <p>Requires reach, the media folder enabled in the config, and control of the
     * receiver the request came from.
     */
    private static void handleMediaBrowseRequest(MediaBrowseRequestC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            // Checks run in this order: reach, the config switch, the receiver's presence, then
            // trust. Only a trust failure produces a message; the other three drop the request
            // silently.
            if (player.method_5649(packet.pos.method_10263(), packet.pos.method_10264(), packet.pos.method_10260()) >= 96 * 96) return;
            if (!SoundstageConfig.enableMediaFolder()) return;
            class_3218 level = Players.level(player);
            if (!(WorldAccess.blockEntityIfLoaded(level, packet.pos) instanceof IAudioReceiver receiver)) return;
            if (!receiver.mayControl(player)) {
                PlayerMessage.actionBar(player, class_2561.method_43470("Receiver is locked!"));
                return;
            }
            // MediaBrowseRequests.handle gets the level, the player and the receiver position, so
            // the reply goes through that helper rather than being built here.
            MediaBrowseRequests.handle(level, player, packet.pos);
        });
    }

    private static void handleScreenFitModePacket(ScreenFitModeC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            if (player.method_5649(packet.pos.method_10263(), packet.pos.method_10264(), packet.pos.method_10260()) >= 96 * 96) return;

            class_3218 level = Players.level(player);
            class_2586 be = WorldAccess.blockEntityIfLoaded(level, packet.pos);
            if (!(be instanceof ScreenBlockEntity screen)) return;

            // packet.fitMode is an index into FitMode.values(). If FitMode had three constants,
            // only 0, 1 and 2 would pass; -1 or 3 would drop the packet before any lookup.
            ScreenBlockEntity.FitMode[] modes = ScreenBlockEntity.FitMode.values();
            if (packet.fitMode < 0 || packet.fitMode >= modes.length) return;
            ScreenBlockEntity.FitMode mode = modes[packet.fitMode];

            // A screen obeys its receiver's lockdown.
            class_2338 receiverPos = screen.getReceiverPos();
            // A screen whose getReceiverPos is null, or whose receiver position holds no
            // IAudioReceiver, has no lock to obey, so the change goes ahead.
            if (receiverPos != null) {
                class_2586 rbe = WorldAccess.blockEntityIfLoaded(level, receiverPos);
                if (rbe instanceof IAudioReceiver r && !r.mayControl(player)) {
                    PlayerMessage.actionBar(player, class_2561.method_43470("This display's receiver is locked!"));
                    return;
                }
            }

            // The chosen picture mode applies to every screen of the composed display.
            class_2350 facing = screen.method_11010().method_11654(ScreenBlock.FACING);
            // findDisplay is given the clicked tile's facing so it works out the whole composed
            // display, and memberPositions turns that layout into the tile positions to update.
            DisplayLayout layout = ScreenBlockEntity.findDisplay(level, packet.pos, facing);
            // The "fit-not-applied" fault stamps only the tuned tile, leaving the rest of
            // the display unfitted.
            List<class_2338> members = RigStaging.fault("fit-not-applied")
                    ? List.of(packet.pos)
                    : ScreenBlockEntity.memberPositions(packet.pos, facing, layout);
            // Any member position whose block entity is not a ScreenBlockEntity is skipped; the
            // rest still get the mode.
            for (class_2338 pos : members) {
                class_2586 mbe = WorldAccess.blockEntityIfLoaded(level, pos);
                if (mbe instanceof ScreenBlockEntity member) member.setFitMode(mode);
            }
        });
    }

    /**
     * Apply a clicked subtitle-menu entry to its display's overlay. The clicked screen or
     * receiver must be in reach; the receiver alone decides trust.
     */
    private static void handleSubtitleChoicePacket(SubtitleChoiceC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            // The same reach gate as the other display packets, read through the record-style
            // pos() accessor.
            if (player.method_5649(packet.pos().method_10263(), packet.pos().method_10264(), packet.pos().method_10260()) >= 96 * 96) return;

            class_3218 level = Players.level(player);
            class_2586 at = WorldAccess.blockEntityIfLoaded(level, packet.pos());
            // The receiver is derived from what was clicked. A linked screen yields its receiver's
            // position, and an unlinked screen yields null. A receiver yields its own packet
            // position, and anything else yields null; a null result drops the packet silently.
            class_2338 receiverPos = at instanceof ScreenBlockEntity screen
                    ? screen.getReceiverPos()
                    : (at instanceof IAudioReceiver ? packet.pos() : null);
            if (receiverPos == null) return;
            class_2586 rbe = WorldAccess.blockEntityIfLoaded(level, receiverPos);
            // The derived position must itself hold an IAudioReceiver. That receiver alone decides
            // trust, so the screen's own state is not consulted again.
            if (!(rbe instanceof IAudioReceiver r)) return;

            if (!r.mayControl(player)) {
                PlayerMessage.actionBar(player, class_2561.method_43470("This display's receiver is locked!"));
                return;
            }
            // Three cases share the one message below: no scheduler for this receiver, a scheduler
            // without a video relay, or a relay whose chooseSubtitles returns false for this
            // choice.
            TrackScheduler scheduler = AudioManagerState.scheduler(receiverPos, level);
            VideoRelay relay = scheduler == null ? null : scheduler.videoRelay();
            if (relay == null || !relay.chooseSubtitles(packet.choice())) {
                PlayerMessage.actionBar(player, class_2561.method_43470("Nothing playing has subtitles to choose."));
            }
        });
    }

    /**
     * Unlink the display at the packet's position. Same reach gate as every other display packet.
     */
    private static void handleDisplayUnlinkPacket(DisplayUnlinkC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if (player == null) return;
            // Only reach is checked here, with no trust check in this handler; the player is
            // passed on so SpeakerLinkItem.unlinkDisplay can decide the rest.
            if (player.method_5649(packet.pos.method_10263(), packet.pos.method_10264(), packet.pos.method_10260()) >= 96 * 96) return;

            class_3218 level = Players.level(player);
            class_2586 be = WorldAccess.blockEntityIfLoaded(level, packet.pos);
            if (!(be instanceof ScreenBlockEntity screen)) return;

            // The already-resolved ScreenBlockEntity is passed along with its position, so
            // unlinkDisplay does not need to look it up again.
            SpeakerLinkItem.unlinkDisplay(level, player, packet.pos, screen);
        });
    }

    private static void handleQueueOpPacket(QueueOpC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            // Check distance to receiver (at packet.pos)
            if (player.method_5649(packet.pos.method_10263(), packet.pos.method_10264(), packet.pos.method_10260()) >= 96 * 96) return;

            class_3218 level = Players.level(player);
            class_2586 be = WorldAccess.blockEntityIfLoaded(level, packet.pos);
            // Any IAudioReceiver is accepted here, unlike the routing handler, which requires a
            // ReceiverBlockEntity.
            if (!(be instanceof IAudioReceiver)) return;

            IAudioReceiver iar = (IAudioReceiver) be;
            if (!iar.mayControl(player)) {
                // This refusal uses player.method_64398 with its own wording, rather than the
                // PlayerMessage.actionBar call used by the speaker and display handlers.
                player.method_64398(class_2561.method_43470("This receiver is locked by the owner."));
                return;
            }

            // Remember who is controlling this receiver.
            AudioManager.noteController(iar, player);
            // noteController runs before the scheduler lookup. The controller is therefore
            // recorded even when the scheduler is null and no queue change follows.
            TrackScheduler scheduler = AudioManager.get().getScheduler(packet.pos, level);

            if (scheduler == null) return;

            // MOVE, REMOVE and CLEAR need only mayControl, which passed above. PLAY_NOW also needs
            // mayStartPlaying. Any other action falls to the empty default and is ignored.
            switch (packet.action) {
                case MOVE -> scheduler.moveEntry(packet.entryId, packet.targetIndex);
                case REMOVE -> scheduler.removeEntry(packet.entryId);
                case CLEAR -> scheduler.clearQueue();
                case PLAY_NOW -> {
                    // Starting playback is a control, not a queue edit.
                    if (AudioManager.get().mayStartPlaying(scheduler, player)) scheduler.playNow(packet.entryId);
                }
                default -> {}
            }
        });
    }

    private static void handleSpeakerRoutingPacket(SpeakerRoutingC2SPacket packet, ServerPayloadContext context) {
        context.queue(() -> {
            class_3222 player = context.player();
            if(player == null) return;

            // Gate: must be close to the receiver
            if (player.method_5649(packet.receiverPos.method_10263(), packet.receiverPos.method_10264(), packet.receiverPos.method_10260()) >= 96 * 96) return;

            class_3218 level = Players.level(player);
            class_2586 be = WorldAccess.blockEntityIfLoaded(level, packet.receiverPos);
            if (!(be instanceof ReceiverBlockEntity)) return;

            // The cast is safe only because the instanceof above returned early for anything else.
            ReceiverBlockEntity receiver = (ReceiverBlockEntity) be;
            if (!receiver.mayControl(player)) {
                player.method_64398(class_2561.method_43470("This receiver is locked by the owner."));
                return;
            }

            // Ensure speaker is actually linked to this receiver
            if (!receiver.getSpeakers().contains(packet.speakerPos)) return;

            // Update Speaker
            class_2586 speakerBe = WorldAccess.blockEntityIfLoaded(Players.level(player), packet.speakerPos);
            if (speakerBe instanceof SpeakerBlockEntity) {
                SpeakerBlockEntity speaker = (SpeakerBlockEntity) speakerBe;
                try {
                    // valueOf throws for a name that is not a ChannelMode constant, and for a null
                    // name. The catch below swallows that, so an unknown mode string is dropped
                    // silently with no state change and no sync.
                    ChannelMode newMode = ChannelMode.valueOf(packet.channelMode);

                    // Only modes the speaker block supports are accepted
                    class_2248 block = speakerBe.method_11010().method_26204();
                    // A mode that exists in ChannelMode but is missing from this block's
                    // getValidModes is rejected. A block that is not an AbstractSpeakerBlock
                    // rejects every mode, and in both cases the speaker keeps its current mode.
                    boolean valid = block instanceof AbstractSpeakerBlock && Arrays.asList(((AbstractSpeakerBlock) block).getValidModes()).contains(newMode);

                    if (valid) {
                        speaker.setChannelMode(newMode);
                        // Trigger client sync
                        Players.level(player).method_8413(packet.speakerPos, speaker.method_11010(), speaker.method_11010(), 3);
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    public static void sendToTracking(class_3218 level, class_2338 pos, List<class_2338> speakerPositions, AudioPacket packet) {
        // The audience is looked up from every source position, with the receiver first, so
        // players near any linked speaker are included. A null speakerPositions leaves a
        // one-element list holding only the receiver.
        List<class_2338> sources = new ArrayList<>();
        sources.add(pos); // Always include the center (Receiver)
        if (speakerPositions != null) {
            sources.addAll(speakerPositions);
        }

        // Players who can hear the receiver or any of its speakers — see SpeakerAudience.
        for (class_3222 player : SpeakerAudience.collect(level, sources)) {
            // The same packet object is sent to each collected player; nothing here changes it per
            // recipient.
            Network.sendToPlayer(player, packet);
        }
    }

    public static void sendMetadataToTracking(class_3218 level, class_2338 pos, SpeakerMetadataS2CPacket packet) {
        // Metadata recipients come from MetadataViewers for the receiver position alone, not from
        // the speaker positions that sendToTracking also uses.
        for (class_3222 player : MetadataViewers.of(level, pos)) {
            Network.sendToPlayer(player, packet);
        }
    }
}
