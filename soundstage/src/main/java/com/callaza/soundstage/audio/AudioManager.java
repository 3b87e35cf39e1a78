/*
 * Keeps one audio pipeline per receiver block: a LavaPlayer AudioPlayer from the shared manager, a
 * TrackScheduler listening to it, an AudioEncoder loop and, when one is available, a VideoRelay.
 * All four are stored in concurrent maps under the same level-and-position key. Control packets
 * and play requests enter through handleControl and play, which check permissions and the
 * playing-receiver cap, create the pipeline lazily through getPlayer, and hand URLs to LavaPlayer;
 * load results are applied back on the server thread and mirrored into the receiver block entity
 * by persistQueueState. Saved tracks are Base64 LavaPlayer encodings, decoded when a pipeline is
 * created or a reclaimed receiver is revived. A daemon thread sweeps every five minutes and
 * reclaims idle pipelines through removePlayer on the server thread; shutdown tears sessions down
 * through removePlayer too.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.media.MediaFolderSourceManager;
import com.callaza.soundstage.audio.media.TwitchVideoSourceManager;
import com.callaza.soundstage.audio.media.WebMediaSourceManager;
import com.callaza.soundstage.audio.media.YoutubeVideoSourceManager;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.AudioSourceRegistry;
import com.callaza.soundstage.core.IdentityScopedKey;
import com.callaza.soundstage.core.IdleReclaim;
import com.callaza.soundstage.core.InFlightLimit;
import com.callaza.soundstage.core.LoadFailureMessage;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.PlaylistPolicy;
import com.callaza.soundstage.core.PrivateNetworkAccess;
import com.callaza.soundstage.core.QueueAdmission;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.network.LiveInputStateS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.util.PlayerMessage;
import com.callaza.soundstage.util.Players;
import com.callaza.soundstage.util.WorldAccess;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.MessageInput;
import com.sedmelluq.discord.lavaplayer.tools.io.MessageOutput;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import dev.calbevel.armalib.platform.network.Network;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-receiver {@link AudioPlayer} registry. A single instance, reachable through {@link #get()}.
 *
 * <h3>Identity</h3>
 * Receivers are identified by their world position <em>and</em> the server level they belong to
 * ({@link IdentityScopedKey}).
 *
 * <h3>Share of state</h3>
 * Each receiver owns its audio processing and its scheduler. The playback state (queue, current
 * track, positions) lives on the receiver block entity and is re-derived from it when a player is
 * created.
 */
public class AudioManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /**
     * Created when the class loads; the constructor builds the sources and starts the idle sweep,
     * so both exist before any caller can reach the instance.
     */
    private static final AudioManager get = new AudioManager();

    /**
     * Shared by every receiver: it creates each player, loads every URL, and encodes and decodes
     * the saved track strings.
     */
    private final AudioPlayerManager playerManager;
    /**
     * These four maps share one key per receiver. Entries are added inside getOrCreatePlayer's
     * computeIfAbsent and removed together by removePlayer, so a key normally appears in all of
     * them or in none, apart from the relay map, which has no entry when no relay was made.
     */
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, AudioPlayer> activePlayers = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, TrackScheduler> trackSchedulers = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, AudioEncoder> activeEncoders = new ConcurrentHashMap<>();
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, VideoRelay> activeRelays = new ConcurrentHashMap<>();

    /**
     * Dedicated daemon thread for the idle sweep. Reclaiming crosses back onto the server thread
     * through {@code reclaimIfStillIdle}.
     */
    private final ScheduledExecutorService cleanupService = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // The daemon flag keeps this sweep thread from holding the JVM open at shutdown.
        Thread thread = new Thread(runnable, "Soundstage-Idle-Sweep");
        thread.setDaemon(true);
        return thread;
    });

    /** The YouTube source, kept to check its OAuth state after an auth-looking load failure. */
    private final YoutubeAudioSourceManager ytSource;

    /** Requests a receiver may have waiting on its source at once. */
    public static final int MAX_PENDING_LOADS = 8;

    /**
     * Applied in the constructor to the OAuth handler's logger and to the Twitch source package's
     * loggers.
     */
    private static final Level LAVAPLAYER_LOGGER_LEVEL = Level.INFO;

    /**
     * Counts outstanding player-initiated loads per receiver. tryAcquire yields a runnable that
     * releases the claim, or null once MAX_PENDING_LOADS are outstanding for that key.
     */
    private final InFlightLimit<IdentityScopedKey<ServerLevel, BlockPos>> pendingLoads = new InFlightLimit<>(MAX_PENDING_LOADS);

    /** When each player was last seen active, in wall-clock milliseconds. */
    private final Map<IdentityScopedKey<ServerLevel, BlockPos>, Long> lastActiveMillis = new ConcurrentHashMap<>();

    private AudioManager() {
        // Both logger levels are set before any source is registered below.
        Configurator.setLevel(YoutubeOauth2Handler.class.getName(), LAVAPLAYER_LOGGER_LEVEL);
        Configurator.setLevel(TwitchStreamAudioSourceManager.class.getPackageName(), LAVAPLAYER_LOGGER_LEVEL);

        // The media-folder source is built only when the config enables it, and is passed as the
        // leading list of sources.
        List<AudioSourceManager> first =
                SoundstageConfig.enableMediaFolder() ? List.of(new MediaFolderSourceManager()) : List.of();
        AudioSourceRegistry.Result sources = AudioSourceRegistry.create(
                SoundstageConfig.settings(), first,
                YoutubeVideoSourceManager::new,
                TwitchVideoSourceManager::new,
                WebMediaSourceManager::new);
        // The registry returns the assembled manager together with the YouTube source, which may
        // be null; loadFailed checks for null before using it.
        playerManager = sources.playerManager();
        ytSource = sources.youtubeSource();

        // First run five minutes after construction, then every five minutes at a fixed rate on
        // the sweep thread.
        cleanupService.scheduleAtFixedRate(this::cleanupIdlePlayers, 5, 5, TimeUnit.MINUTES);
        AudioManagerState.markCreated();
    }

    /**
     * Keys on an immutable copy of the position, so a mutable BlockPos that a caller later changes
     * cannot alter a key already stored in the maps.
     */
    private static IdentityScopedKey<ServerLevel, BlockPos> sessionKey(ServerLevel level, BlockPos pos) {
        return IdentityScopedKey.of(level, pos.immutable());
    }

    /**
     * Creates the player and its pipeline if absent, first removing a session that belongs to a
     * different receiver at the same position.
     */
    public AudioPlayer getOrCreatePlayer(BlockPos pos, ServerLevel level) {
        // Every lookup below uses this one key, so all maps agree on which receiver they describe.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Evaluated eagerly, before the computeIfAbsent below.
        BlockEntity currentBlockEntity = level.getBlockEntity(key.local());
        // Null when the position is not holding a receiver; the pipeline is still built, with no
        // speakers and no restored state.
        IAudioReceiver cbe = currentBlockEntity instanceof IAudioReceiver found
                ? found : null;
        TrackScheduler existingScheduler = trackSchedulers.get(key);
        // A scheduler bound to a different receiver (for example, a block that was broken and
        // placed again) is torn down first, so the computeIfAbsent below builds a fresh pipeline
        // instead of returning the stale one.
        if (existingScheduler != null && !existingScheduler.ownsReceiver(cbe)) {
            removePlayer(key);
        }

        // ConcurrentHashMap runs this function at most once for an absent key, and the other maps
        // are filled from inside it, so concurrent callers see a single pipeline per key.
        return activePlayers.computeIfAbsent(key, ignored -> {
            BlockPos receiverPos = key.local();
            IAudioReceiver cbe2 = cbe;

            AudioPlayer player = playerManager.createPlayer();
            // Gives the idle sweep a starting time so a new player is measured from its creation.
            lastActiveMillis.put(key, System.currentTimeMillis());
            VideoRelay relay = VideoRelay.forReceiver(player, level, receiverPos, cbe2);
            TrackScheduler scheduler = new TrackScheduler(player, receiverPos, level, cbe2, relay);
            // The scheduler receives this player's track events from here on.
            player.addListener(scheduler);
            trackSchedulers.put(key, scheduler);

            List<BlockPos> targets = null;
            if (cbe2 != null) {
                targets = cbe2.getSpeakers();
                // The receiver may store up to 200, but the player is given at most 100; a saved
                // 150 becomes player volume 100.
                player.setVolume(Math.min(cbe2.getVolume(), 100));
                scheduler.setLoopMode(cbe2.getLoopMode());
                scheduler.setShuffle(cbe2.isShuffle());
                String savedTrack = cbe2.getCurrentTrackData();
                boolean hasQueue = cbe2.getQueueData() != null && !cbe2.getQueueData().isEmpty();

                // State is restored only when a current track or a non-empty queue was saved. The
                // paused flag is set first, so a receiver saved as not playing comes back paused
                // rather than starting on its own.
                if ((savedTrack != null && !savedTrack.isEmpty()) || hasQueue) {
                    player.setPaused(!cbe2.isPlaying());
                    restoreState(receiverPos, level, cbe2, scheduler);
                }
            }

            AudioEncoder encoder = new AudioEncoder();
            if (relay != null) {
                // An effectively final copy, so the lambda below can capture the speaker list.
                List<BlockPos> speakers = targets;
                // The supplier is evaluated later, when surround is asked for; with no speakers it
                // always answers false.
                relay.surround().setWanted(() -> speakers != null
                        && SpeakerAudience.wantsSurround(level, speakers));
            }
            encoder.setSurround(relay != null ? relay.surround() : null);
            // The encoder loop starts with the receiver's speaker list, which is null when no
            // receiver was found.
            encoder.startEncodingLoop(player, level, receiverPos, targets, cbe2);

            activeEncoders.put(key, encoder);
            if (relay != null) {
                relay.start();
                activeRelays.put(key, relay);
            }
            return player;
        });
    }

    /**
     * Rebuilds the scheduler from the receiver's saved strings: the current track first, with its
     * saved position, then each queued entry in order. Entries that fail to decode are counted and
     * skipped.
     */
    private void restoreState(BlockPos pos, ServerLevel level, IAudioReceiver cbe, TrackScheduler scheduler) {
        // Captured up front: persistToReceiver below overwrites cbe's saved data.
        String currentData = cbe.getCurrentTrackData();
        long savedPosition = cbe.getCurrentTrackPosition();
        // Copied because the saved list is replaced during persistToReceiver while this loop's
        // data is still needed.
        List<String> queueData = new ArrayList<>(cbe.getQueueData());

        int restored = 0;
        int failed = 0;

        if (currentData != null && !currentData.isEmpty()) {
            AudioTrack track = decodeTrack(currentData);
            if (track != null) {
                // The seek is armed before queuing so the resumed track starts at its saved
                // position rather than at zero.
                scheduler.setPendingSeek(savedPosition);
                scheduler.queue(track, false);
                restored++;
            } else {
                failed++;
                LOGGER.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
            }
        }

        // decodeTrack logs each failure itself, so here a failure is only counted. Example: a
        // current track plus three queued entries with one unreadable gives restored 3 and failed
        // 1, and the warning below.
        for (String qData : queueData) {
            AudioTrack t = decodeTrack(qData);
            if (t != null) {
                scheduler.queue(t, false);
                restored++;
            } else {
                failed++;
            }
        }
        // Writes the rebuilt scheduler state back to the receiver once, after every entry has been
        // handled.
        scheduler.persistToReceiver();

        if (failed > 0) {
            LOGGER.warn("Receiver at {} restored {} track(s) and dropped {} that would not decode. "
                            + "Persisted tracks are LavaPlayer's own encoding, so a source that has changed "
                            + "shape since they were saved renders them unreadable.",
                    pos, restored, failed);
        } else if (restored > 0) {
            LOGGER.info("Receiver at {} restored {} track(s) from saved state.", pos, restored);
        }
    }

    /** Player lookup with encoder resurrection. */
    public AudioPlayer getPlayer(BlockPos pos, ServerLevel level) {
        // The same key that getOrCreatePlayer uses, so the encoder looked up below belongs to the
        // returned player.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Always creates the pipeline when it is absent, so callers get a player and an encoder.
        AudioPlayer player = getOrCreatePlayer(pos, level);

        // If the encoder thread died, replace it so the receiver's audio recovers.
        AudioEncoder encoder = activeEncoders.get(key);
        // A restart happens only when an encoder is registered and its thread has stopped; a
        // missing encoder is left alone.
        if (encoder != null && !encoder.isAlive()) {
            // Stopped before it is replaced in the map.
            encoder.stop();

            AudioEncoder newEncoder = new AudioEncoder();
            TrackScheduler restarted = trackSchedulers.get(key);
            // Reuses the existing relay's surround state so the new encoder keeps the same
            // surround setting.
            VideoRelay restartedRelay = restarted == null ? null : restarted.videoRelay();
            newEncoder.setSurround(restartedRelay != null ? restartedRelay.surround() : null);
            List<BlockPos> targets = null;
            // Read fresh from the level; when no receiver is there, the new loop starts without
            // speakers or a receiver.
            BlockEntity be = level.getBlockEntity(pos);
            IAudioReceiver receiver = null;
            if (be instanceof IAudioReceiver cbe) {
                targets = cbe.getSpeakers();
                receiver = cbe;
            }
            newEncoder.startEncodingLoop(player, level, pos, targets, receiver);
            activeEncoders.put(key, newEncoder);
        }
        return player;
    }

    public String encodeTrack(AudioTrack track) {
        // Live-input tracks have no saved form. They and any encoding failure both yield the empty
        // string, which restore and persist code treat as "nothing saved".
        if (track instanceof LiveInputTrack) return "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            playerManager.encodeTrack(new MessageOutput(baos), track);
            // Base64 makes LavaPlayer's binary track message storable as block-entity text.
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LOGGER.error("Failed to encode track for persistence", e);
            return "";
        }
    }

    public AudioTrack decodeTrack(String base64) {
        try {
            // A null or malformed string throws here and is caught below, so callers receive null
            // instead of an exception.
            byte[] data = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // Only the decoded track is kept; the rest of the decode result is discarded.
            return playerManager.decodeTrack(new MessageInput(bais)).decodedTrack;
        } catch (Exception e) {
            // Undecodable data is logged and dropped rather than failing the whole restore.
            LOGGER.error("Failed to decode a persisted track; dropping it from the restored queue", e);
            return null;
        }
    }

    /** Tear-down for destructive actions (block break, chunk unload). */
    public void removePlayer(BlockPos pos, ServerLevel level) {
        // Public entry point; it resolves the key the same way as every other method.
        removePlayer(sessionKey(level, pos));
    }

    /**
     * Tear-down order: end live shares, mark the scheduler as tearing down, unbind it, destroy the
     * player, drop the idle timestamp and pending-load count, then stop the encoder and the relay.
     */
    private void removePlayer(IdentityScopedKey<ServerLevel, BlockPos> key) {
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler != null) {
            // Shares are ended with RECEIVER_GONE before teardown begins, so sharers learn the
            // receiver is gone.
            LiveInputSessions.endAllFor(scheduler, LiveInputSession.End.RECEIVER_GONE);
            scheduler.beginTeardown();
            // Remove only the binding this scheduler established; a concurrent replacement may
            // already own the position.
            trackSchedulers.remove(key, scheduler);
        } else {
            // With no scheduler registered, the key is simply cleared.
            trackSchedulers.remove(key);
        }
        AudioPlayer player = activePlayers.remove(key);
        // Destroying the player ends its playback; a null here means no player was registered
        // under the key.
        if (player != null) player.destroy();
        lastActiveMillis.remove(key);
        // Drops the key's pending-load count so a later session at this position does not inherit
        // earlier claims.
        pendingLoads.forget(key);

        AudioEncoder encoder = activeEncoders.remove(key);
        if (encoder != null) {
            encoder.stop();
        }
        VideoRelay relay = activeRelays.remove(key);
        if (relay != null) {
            relay.stop();
        }
    }

    /** Releases all players and stops all encoders; called on server stop. */
    public void shutdown() {
        // All live-input sessions are dropped first, before any session is torn down.
        LiveInputSessions.forgetAll();
        // Routed through removePlayer so each session is torn down, not just dropped from the maps.
        for (IdentityScopedKey<ServerLevel, BlockPos> key : activePlayers.keySet()) {
            removePlayer(key);
        }
        // Clears any entries left in the other maps, including keys that had no player.
        activePlayers.clear();
        trackSchedulers.clear();
        activeEncoders.clear();
        activeRelays.clear();
        lastActiveMillis.clear();
        pendingLoads.clear();
        SpeakerAudience.forgetAll();
    }

    /**
     * Actions that need a track to act on. They trigger a revive of a reclaimed receiver before
     * the action runs.
     */
    private static boolean needsLiveTrack(SpeakerControlC2SPacket.Action action) {
        return switch (action) {
            case PLAY_PAUSE, SKIP, SEEK, QUEUE, SHARE_START -> true;
            // The switch lists every action without a default, so adding an action without
            // classifying it here fails to compile.
            case STOP, REQUEST_SYNC, CLOSE_SYNC, SET_VOLUME, TOGGLE_LOOP, TOGGLE_SHUFFLE, TOGGLE_LOCK, SHARE_STOP, TOGGLE_PICTURE, TOGGLE_LEVELLING, CHOOSE_AUDIO -> false;
        };
    }

    /**
     * Restarts a reclaimed receiver that still has a saved current track. No-op otherwise.
     *
     * @return {@code true} when the saved track was queued.
     */
    public boolean reviveIfNeeded(BlockPos pos, ServerLevel level) {
        // Only a scheduler that reports itself reclaimed is considered; every other case returns
        // false.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler != null && scheduler.isReclaimed()) {
            // Something already playing means nothing needs reviving.
            if (scheduler.getPlayer().getPlayingTrack() != null) return false;
            // The scheduler must still be registered here and own the loaded receiver.
            IAudioReceiver cbe = currentReceiver(key, scheduler);
            if (cbe == null) return false;
            String currentData = cbe.getCurrentTrackData();
            if (currentData != null && !currentData.isEmpty()) {
                LOGGER.info("Receiver at {} was reclaimed while idle; reviving from saved state.", pos);
                AudioTrack track = decodeTrack(currentData);
                if (track == null) {
                    LOGGER.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
                    return false;
                }
                // Only the saved current track is queued, starting at its saved position; the
                // saved queue is not reloaded here.
                scheduler.setPendingSeek(cbe.getCurrentTrackPosition());
                scheduler.queue(track, false);
                LOGGER.info("Receiver at {} restored 1 track(s) from saved state.", pos);
                return true;
            } else {
                LOGGER.warn("Receiver at {} is reclaimed but holds no snapshot to revive from.", pos);
            }
        }
        return false;
    }

    /**
     * Auto-resumes a receiver paused by the server lifecycle. If the idle sweep reclaimed the
     * receiver while it was held paused, revives it from its snapshot; otherwise resumes with the
     * volume ramp.
     *
     * @param expected only resume if {@code pos} still holds this player, so a receiver reloaded or
     *                 removed meanwhile is not touched.
     */
    void resumeAfterServerPause(BlockPos pos, ServerLevel level, AudioPlayer expected) {
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Compared by reference, so a player replaced or removed while the server was paused is
        // left alone.
        if (activePlayers.get(key) != expected) return;
        TrackScheduler scheduler = trackSchedulers.get(key);
        // With no owning scheduler or receiver, the player is simply unpaused, without a revive or
        // a ramp.
        if (scheduler == null || currentReceiver(key, scheduler) == null) {
            expected.setPaused(false);
            return;
        }
        if (reviveIfNeeded(pos, level)) {
            // The saved track was just queued; unpause the player directly.
            expected.setPaused(false);
        } else {
            // The non-revived path resumes through the scheduler rather than unpausing the player
            // directly.
            scheduler.resume(false);
        }
    }

    /**
     * Session-owned scheduler currently bound to {@code pos}, or {@code null} when the key is
     * absent or belongs to another receiver.
     */
    public TrackScheduler getScheduler(BlockPos pos, ServerLevel level) {
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
                // Same ownership test as currentReceiver; a registered scheduler whose receiver is
                // unloaded or replaced yields null.
                return scheduler != null && currentReceiver(key, scheduler) != null
                ? scheduler : null;
    }

    /** Whether {@code scheduler} is registered at {@code pos} and owns the receiver loaded there. */
    boolean isCurrentSession(ServerLevel level, BlockPos pos, TrackScheduler scheduler) {
        return currentReceiver(sessionKey(level, pos), scheduler) != null;
    }

    /** Whether {@code scheduler} is the one registered at {@code pos}, regardless of the receiver. */
    boolean isRegisteredSession(ServerLevel level, BlockPos pos, TrackScheduler scheduler) {
        // A reference comparison against the registered scheduler; the receiver is not loaded or
        // checked.
        return trackSchedulers.get(sessionKey(level, pos)) == scheduler;
    }

    /**
     * Resolves the receiver only while scheduler is the exact instance registered at key and owns
     * the block entity loaded there; every other case returns null. Callbacks use this to drop
     * results for a session that has since been replaced.
     */
    private IAudioReceiver currentReceiver(IdentityScopedKey<ServerLevel, BlockPos> key,
                                           TrackScheduler scheduler) {
        // Checked first, so a stale scheduler never reads the world.
        if (trackSchedulers.get(key) != scheduler) return null;
        // Only a loaded block entity is read; anything else resolves to null.
        BlockEntity be = WorldAccess.blockEntityIfLoaded(key.scope(), key.local());
        return be instanceof IAudioReceiver receiver && scheduler.ownsReceiver(receiver)
                ? receiver : null;
    }

    /** Records the controller's language on the receiver's screens. */
    public static void noteController(IAudioReceiver receiver, ServerPlayer player) {
        // Only receivers with screens record a language; other receivers are left unchanged.
        if (receiver instanceof ReceiverBlockEntity withScreens) {
            withScreens.setControllerLanguage(Players.language(player));
        }
    }

    /**
     * Routes a speaker control packet to the receiver's player.
     */
    public void handleControl(BlockPos pos, SpeakerControlC2SPacket.Action action, String stringData, int intData, long longData, ServerPlayer player) {
        // Handled by the sharer's UUID before any world lookup, so a share can be stopped even
        // when the receiver is not loaded.
        if (action == SpeakerControlC2SPacket.Action.SHARE_STOP) {
            LiveInputSessions.stop(player.getUUID(), LiveInputSession.End.STOPPED);
            return;
        }

        // The position is read in the sender's own level.
        ServerLevel level = Players.level(player);
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);

        BlockEntity be = WorldAccess.blockEntityIfLoaded(level, pos);
        // Packets for unloaded positions or non-receiver blocks are ignored without a reply.
        if (!(be instanceof IAudioReceiver receiver)) return;

        // Closing the metadata view needs no permission and touches no pipeline.
        if (action == SpeakerControlC2SPacket.Action.CLOSE_SYNC) {
            MetadataViewers.closed(level, pos, player);
            return;
        }

        // REQUEST_SYNC bypasses the lock, so anyone can still view a locked receiver's metadata.
        if (!receiver.mayControl(player) && action != SpeakerControlC2SPacket.Action.REQUEST_SYNC) {
            player.sendSystemMessage(Component.literal("This receiver is locked by the owner."));
            // Tell the client its share was refused.
            if (action == SpeakerControlC2SPacket.Action.SHARE_START) {
                Network.sendToPlayer(player, LiveInputStateS2CPacket.refused(pos));
            }
            return;
        }

        // Any action other than a sync request marks the sender as the controller.
        if (action != SpeakerControlC2SPacket.Action.REQUEST_SYNC) noteController(receiver, player);

        // Lock toggling is settled before any player is created, and it returns early.
        if (action == SpeakerControlC2SPacket.Action.TOGGLE_LOCK) {
            if (receiver.mayToggleLock(player)) {
                receiver.setLocked(!receiver.isLocked());
                player.sendSystemMessage(Component.literal("Receiver is now " + (receiver.isLocked() ? "Locked" : "Unlocked")));
                // No scheduler exists yet if the receiver has never played; the metadata sync is
                // then skipped.
                TrackScheduler scheduler = trackSchedulers.get(key);
                if (scheduler != null) scheduler.syncMetadata();
            } else {
                player.sendSystemMessage(Component.literal("Only the owner can lock this receiver."));
            }
            return;
        }

        TrackScheduler before = trackSchedulers.get(key);
        // Captured before reviving and creating the player, so PLAY_PAUSE acts on the state this
        // packet saw.
        boolean wasPlaying = before != null && before.isActivelyPlaying();

        // Acting on the receiver is itself interest: revive before anything else reads the state.
        boolean revived = needsLiveTrack(action) && reviveIfNeeded(pos, level);

        // Create the player only now, after lock and owner-only actions are checked.
        AudioPlayer audioPlayer = this.getPlayer(pos, Players.level(player));

        // Read again after getPlayer, which may have created or replaced the scheduler.
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (audioPlayer == null || scheduler == null) return;

        switch (action) {
            case PLAY_PAUSE -> {
                // Pausing is always allowed; starting is subject to the playing-receiver cap.
                if (wasPlaying) {
                    audioPlayer.setPaused(true);
                } else if (mayStartPlaying(scheduler, player)) {
                    scheduler.clearSuspension();
                    // A revived track was queued moments ago, so the player is only unpaused;
                    // otherwise the scheduler performs the resume.
                    if (revived) audioPlayer.setPaused(false);
                    else scheduler.resume(true);
                }
                // Stores the outcome, so a refused start saves not-playing.
                receiver.setPlaying(scheduler.isActivelyPlaying());
                scheduler.syncMetadata();
            }
            case SKIP -> {
                scheduler.clearSuspension();
                scheduler.skipTrack();
                // Saves the new current track and queue so a reload resumes after the skip.
                persistQueueState(key, scheduler);
            }
            case SEEK -> {
                // Negative positions clamp to zero; a longData of -500 seeks to 0.
                long position = Math.max(0, longData);
                scheduler.seek(position);
                receiver.setCurrentTrackPosition(position);
            }
            // stringData carries the URL, which goes through play's full URL and cap checks.
            case QUEUE -> play(pos, stringData, Players.level(player), player);
            case SHARE_START -> startShare(pos, level, scheduler, receiver, player);
            // Clearing the saved track, queue and position means a later reload restores nothing.
            case STOP -> {
                scheduler.stop();
                receiver.setCurrentTrackData("");
                receiver.setCurrentTrackPosition(0);
                receiver.setQueueData(Collections.emptyList());
                receiver.setPlaying(false);
            }
            case REQUEST_SYNC -> {
                MetadataViewers.opened(Players.level(player), pos, player);
                scheduler.syncMetadata();
            }
            case SET_VOLUME -> {
                // Clamped to 0–200 for storage, with the player capped at 100; an intData of 250
                // stores 200 and plays at 100, and -5 stores 0.
                int volume = Math.max(0, Math.min(200, intData));
                audioPlayer.setVolume(Math.min(volume, 100));
                receiver.setVolume(volume);
                scheduler.syncMetadata();
            }
            case TOGGLE_LOOP -> {
                // Cycles through three modes: 0 to 1, 1 to 2, and 2 back to 0.
                int newLoopMode = (scheduler.getLoopMode() + 1) % 3;
                scheduler.setLoopMode(newLoopMode);
                receiver.setLoopMode(newLoopMode);
                scheduler.syncMetadata();
            }
            case TOGGLE_SHUFFLE -> {
                scheduler.setShuffle(!scheduler.isShuffle());
                // Copied from the scheduler after the toggle, so both hold the same value.
                receiver.setShuffle(scheduler.isShuffle());
                scheduler.syncMetadata();
            }
            case TOGGLE_PICTURE -> {
                receiver.setPictureEnabled(!receiver.isPictureEnabled());
                // Replays the current track so the picture setting takes effect.
                scheduler.replayCurrent();
            }
            case TOGGLE_LEVELLING -> {
                receiver.setLevelling(!receiver.isLevelling());
                scheduler.syncMetadata();
            }
            case CHOOSE_AUDIO -> {
                // The chooser's result decides the message; on false the player is told through
                // the action bar.
                if (!scheduler.chooseAudio(stringData)) PlayerMessage.actionBar(player,
                        Component.literal("Nothing playing has that audio track to choose."));
            }
            // Covers SHARE_STOP, CLOSE_SYNC and TOGGLE_LOCK, which all returned earlier.
            default -> {}
        }
    }

    /**
     * Brings a share onto the receiver, or refuses it out loud when it cannot.
     */
    private void startShare(BlockPos pos, ServerLevel level, TrackScheduler scheduler,
                            IAudioReceiver receiver, ServerPlayer player) {
        // Disabled live input is reported ahead of a missing codec; only one reason is sent.
        String refusal = !SoundstageConfig.enableLiveInput() ? "chat.soundstage.share.disabled"
                : !OpusCodec.available() ? "chat.soundstage.share.no_codec" : null;
        if (refusal != null) {
            player.sendSystemMessage(Component.translatable(refusal).withStyle(ChatFormatting.RED));
        }
        // A config refusal skips the cap check; a cap refusal is reported by mayStartPlaying
        // itself. Either way the client gets the refused packet below.
        if (refusal == null && mayStartPlaying(scheduler, player)) {
            LiveInputSession session = LiveInputSessions.begin(player, level, pos, scheduler);
            scheduler.startLiveShare(new LiveInputTrack(session));
            receiver.setPlaying(scheduler.isActivelyPlaying());
            // The client is given the new session's id.
            Network.sendToPlayer(player, LiveInputStateS2CPacket.started(pos, session.id()));
            LOGGER.info("Receiver at {} is playing audio shared by {}", pos, session.sharerName());
        } else {
            Network.sendToPlayer(player, LiveInputStateS2CPacket.refused(pos));
        }
    }

    private void persistQueueState(IdentityScopedKey<ServerLevel, BlockPos> key, TrackScheduler scheduler) {
        // Writes only while the scheduler still owns the loaded receiver; otherwise nothing is
        // saved.
        IAudioReceiver cbe = currentReceiver(key, scheduler);
        if (cbe != null) {
            AudioTrack current = scheduler.getPlayer().getPlayingTrack();
            // A live-input track cannot be resumed from saved data, so it is not persisted.
            if (current != null && !(current instanceof LiveInputTrack)) {
                cbe.setCurrentTrackData(encodeTrack(current));
                // Saved alongside the encoding so a restore can seek back to this point.
                cbe.setCurrentTrackPosition(current.getPosition());
            } else {
                cbe.setCurrentTrackData("");
                cbe.setCurrentTrackPosition(0);
            }

            List<String> dataList = new ArrayList<>();
            for (TrackScheduler.QueueEntry entry : scheduler.getQueue()) {
                // Entries with no encoding (such as queued shares) are skipped.
                if (!entry.encoded().isEmpty()) dataList.add(entry.encoded());
            }
            cbe.setQueueData(dataList);
            // Playing is stored as the inverse of the player's paused flag.
            cbe.setPlaying(!scheduler.getPlayer().isPaused());
        }
    }

    /**
     * Sends {@code message} to every player near the receiver's speakers.
     *
     * @see #broadcastToNearby
     */
    public void broadcastMessage(BlockPos pos, ServerLevel level, TrackScheduler scheduler, Component message) {
        // Each nearby player is sent the same component as a system message.
        broadcastToNearby(pos, level, scheduler, p -> p.sendSystemMessage(message));
    }

    /**
     * Reaches the players within 64 blocks of any of the receiver's speakers, or of the receiver
     * itself when it has none, each player once.
     */
    public void broadcastToNearby(
            BlockPos pos, ServerLevel level, TrackScheduler scheduler,
            Consumer<ServerPlayer> action) {
        // Posted to the server thread, so load callbacks on other threads can call this; the world
        // is read there, not on the caller's thread.
        level.getServer().execute(() -> {
            IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
            IAudioReceiver receiver = currentReceiver(key, scheduler);
            // When the session no longer owns a loaded receiver, nobody is told.
            if (receiver == null) {
                return;
            }
            List<BlockPos> speakers = new ArrayList<>();
            if (receiver.getSpeakers() != null) {
                speakers.addAll(receiver.getSpeakers());
            }
            // With no speakers, the receiver's own position is the only centre.
            if (speakers.isEmpty()) {
                speakers.add(pos);
            }
            Set<ServerPlayer> notified = new HashSet<>();
            for (BlockPos speakerPos : speakers) {
                // The one-block box grows 64 blocks on every side, giving a 129-block cube around
                // each speaker.
                AABB aabb = new AABB(speakerPos).inflate(64.0);
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, aabb)) {
                    // The set ensures a player within range of several speakers is acted on only
                    // once.
                    if (notified.add(p)) {
                        action.accept(p);
                    }
                }
            }
        });
    }

    /** {@code player} may be {@code null} for system-level requests. */
    public void play(BlockPos pos, String url, ServerLevel level, ServerPlayer player) {
        // The URL allow rule is checked before anything else, and before any pipeline is created.
        if (!SoundstageConfig.isUrlAllowed(url)) {
            if (player != null) player.sendSystemMessage(Component.literal("That URL is not permitted on this server.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A host that cannot be read reliably is refused outright.
        if (PrivateNetworkAccess.unreadableHost(url)) {
            if (player != null) player.sendSystemMessage(Component.literal(
                    "That URL's host is not written in a form this server accepts; write the full address or name.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // The key is built only after both URL checks pass.
        IdentityScopedKey<ServerLevel, BlockPos> key = sessionKey(level, pos);
        // Create the player only after the policy checks pass.
        this.getPlayer(pos, level);

        TrackScheduler scheduler = trackSchedulers.get(key);
        // Requests for a position whose scheduler does not own a loaded receiver do nothing.
        if (scheduler != null && currentReceiver(key, scheduler) != null) {
            AudioPlayer audioPlayer = activePlayers.get(key);
            // A player request made while nothing plays counts as starting playback and is capped;
            // adding to the queue of a playing receiver is not.
            if (player != null
                    && (audioPlayer == null || audioPlayer.getPlayingTrack() == null)
                    && !mayStartPlaying(scheduler, player)) {
                return;
            }

            // System requests are not counted against the pending-load limit.
            Runnable settle = player == null ? () -> { } : pendingLoads.tryAcquire(key);
            // Null means MAX_PENDING_LOADS requests are already outstanding for this receiver.
            if (settle == null) {
                player.sendSystemMessage(Component.literal("Still loading earlier requests for this receiver; try again in a moment.")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // A URL the scheduler has suspended is dropped for system requests; a player's
            // explicit request lifts the suspension and loads anyway.
            if (scheduler.isLoadingSuspendedForUrl(url)) {
                if (player == null) {
                    return;
                }
                scheduler.clearSuspension();
            }

            try {
                startLoad(key, pos, url, level, player, scheduler, settle);
            } catch (RuntimeException e) {
                // A synchronous throw means no result handler will run, so release the claim here.
                settle.run();
                throw e;
            }
        }
    }

    /** Loads one URL into one scheduler. */
    private void startLoad(IdentityScopedKey<ServerLevel, BlockPos> key, BlockPos pos, String url, ServerLevel level, ServerPlayer player,
                           TrackScheduler scheduler, Runnable settle) {
        // Operator status is only looked up for a real player; system requests count as
        // non-operator.
        boolean operator = player != null && IAudioReceiver.operator(player);
        boolean allowPrivate = SoundstageConfig.allowPrivateNetworkHosts();
        // The private-network rule and the requester's status shape the reference LavaPlayer
        // loads; the same flag is reused to word refusals in loadFailed.
        playerManager.loadItem(PrivateNetworkAccess.reference(url, allowPrivate, operator), new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                // Each handler releases its claim first, on LavaPlayer's thread, then applies the
                // result on the server thread.
                settle.run();
                // Applied on the server thread.
                level.getServer().execute(() -> {
                    // Results for a session replaced or removed since the request are discarded.
                    if (currentReceiver(key, scheduler) == null) return;
                    // A single track with one allowed is checked against the configured queue
                    // size; a full queue refuses it with a notice to nearby players.
                    if (QueueAdmission.of(scheduler.queueSize(), SoundstageConfig.maxQueueSize(), 1, 1).full()) {
                        broadcastMessage(pos, level, scheduler, Component.literal(
                                "Queue is full (" + SoundstageConfig.maxQueueSize() + " tracks).")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    // The scheduler learns of the success before the track is queued.
                    scheduler.onLoadSucceeded(url);
                    scheduler.queue(track);
                    persistQueueState(key, scheduler);
                });
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    // An empty playlist is ignored without a message.
                    if (playlist.getTracks().isEmpty()) return;
                    AudioTrack selected = playlist.getSelectedTrack();
                    // A search result with no selection falls back to its first hit.
                    if (selected == null && playlist.isSearchResult()) selected = playlist.getTracks().get(0);
                    if (PlaylistPolicy.decide(url, playlist.isSearchResult(), selected != null)
                            == PlaylistPolicy.Decision.SELECTED_ONLY && selected != null) {
                        // Reuses the single-track path, including its own receiver and queue-full
                        // checks.
                        trackLoaded(selected);
                        return;
                    }
                    QueueAdmission admission = QueueAdmission.of(scheduler.queueSize(), SoundstageConfig.maxQueueSize(),
                            SoundstageConfig.maxPlaylistTracks(), playlist.getTracks().size());
                    // indexOf returns -1 when no track is selected, and the order is built from
                    // how many tracks admission makes available.
                    int[] order = PlaylistPolicy.order(admission.available(), playlist.getTracks().indexOf(selected));
                    if (admission.full()) {
                        broadcastMessage(pos, level, scheduler, Component.literal(
                                "Queue is full (" + SoundstageConfig.maxQueueSize() + " tracks).")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    scheduler.onLoadSucceeded(url);
                    // Queues only the admitted count, taking tracks in the computed order.
                    for (int i = 0; i < admission.accepted(); i++) {
                        scheduler.queue(playlist.getTracks().get(order[i]));
                    }
                    persistQueueState(key, scheduler);
                    // With accepted 50 and available 120, this reads "Queued 50 of 120 tracks from
                    // …" followed by "(limit reached)".
                    String summary = admission.truncated()
                            ? "Queued " + admission.accepted() + " of " + admission.available()
                              + " tracks from " + playlist.getName() + " (limit reached)"
                            : "Queued playlist: " + playlist.getName();
                    // Only a truncated playlist is announced; a complete one is queued silently.
                    if (admission.truncated()) {
                        broadcastMessage(pos, level, scheduler, Component.literal(summary)
                                .withStyle(ChatFormatting.YELLOW));
                    }
                });
            }

            @Override
            public void noMatches() {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    // The URL is logged and shown to nearby players.
                    LOGGER.warn("Receiver at {} found no source that could load {}", pos, url);
                    broadcastMessage(pos, level, scheduler, Component.literal("No matches found for: " + url)
                            .withStyle(ChatFormatting.RED));
                });
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                settle.run();
                level.getServer().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    // The exception is passed as the last argument so the log records its stack
                    // trace.
                    LOGGER.warn("Receiver at {} failed to load {}", pos, url, exception);
                    // A private-network refusal takes precedence over the generic failure text.
                    String refused = PrivateNetworkAccess.messageFor(exception, allowPrivate);
                    String source = SourceKey.forUrl(url);
                    broadcastMessage(pos, level, scheduler, Component.literal(refused != null
                                    ? refused : LoadFailureMessage.forPlayer(source, exception.getMessage()))
                            .withStyle(ChatFormatting.RED));
                    // A private-network refusal is reported but not recorded as a load failure, so
                    // it does not reach onLoadFailed or the OAuth prompt.
                    if (refused != null) {
                        return;
                    }
                    // The scheduler records the failure for this URL.
                    scheduler.onLoadFailed(url, exception);
                    // Only on a singleplayer server, where the requesting player is the host.
                    if (player != null && Players.level(player) == level
                            && Players.level(player).getServer().isSingleplayer()
                            && LoadFailureMessage.looksLikeAuthFailure(source, exception.getMessage())
                            && ytSource != null && !ytSource.getOauth2Handler().hasAccessToken()) {
                        SoundstageCommand.triggerOAuthFlow(player, false);
                    }
                });
            }
        });
    }

    /** How many receivers are playing right now. */
    public int playingReceiverCount() {
        // Counts every registered scheduler across all levels, so the cap is server-wide.
        int playing = 0;
        for (TrackScheduler scheduler : trackSchedulers.values()) {
            if (scheduler.isActivelyPlaying()) playing++;
        }
        return playing;
    }

    /**
     * Whether another receiver may begin playing, enforcing the configured cap on playing
     * receivers. A receiver that is already playing may always continue. A refusal is told to the
     * player.
     */
    public boolean mayStartPlaying(TrackScheduler scheduler, ServerPlayer player) {
        int cap = SoundstageConfig.maxPlayingReceivers();
        // A cap of zero or below means no limit. With a cap of 2 and two receivers playing, a
        // third idle receiver is refused, while either playing one passes.
        if (cap <= 0 || scheduler.isActivelyPlaying() || playingReceiverCount() < cap) return true;
        player.sendSystemMessage(Component.translatable("chat.soundstage.too_many_playing", cap)
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * Releases the players of receivers that {@link IdleReclaim} judges idle long enough. Runs on
     * the sweep thread.
     */
    private void cleanupIdlePlayers() {
        // Wraps the whole sweep so a failure leaves the schedule intact.
        try {
            sweepIdlePlayers();
        } catch (Throwable t) {
            // An exception escaping a scheduled task cancels all its future runs.
            LOGGER.error("Idle sweep failed; it will run again at its next interval", t);
        }
    }

    private void sweepIdlePlayers() {
        long now = System.currentTimeMillis();
        // Iterates over a snapshot of the keys, so entries added or removed meanwhile do not
        // affect this pass.
        for (IdentityScopedKey<ServerLevel, BlockPos> key : new ArrayList<>(activePlayers.keySet())) {
            AudioPlayer player = activePlayers.get(key);
            // The key may have been removed between the snapshot and this lookup.
            if (player == null) continue;
            // A key without a timestamp starts its idle time now instead of counting as idle
            // already.
            long since = lastActiveMillis.computeIfAbsent(key, k -> now);
            IdleReclaim.Decision decision =
                    IdleReclaim.decide(player.getPlayingTrack() != null, player.isPaused(), since, now);
            if (decision == IdleReclaim.Decision.ACTIVE) {
                // An active player restarts its idle time.
                lastActiveMillis.put(key, now);
            } else if (decision != IdleReclaim.Decision.WAITING) {
                // The decision is re-checked and the removal carried out on the server thread.
                ServerLevel level = key.scope();
                MinecraftServer server = level.getServer();
                // Without a server, reclaim directly.
                if (server != null) {
                    // The player instance is passed so the server-thread check can tell whether
                    // the pipeline was replaced meanwhile.
                    server.execute(() -> reclaimIfStillIdle(key, player));
                } else {
                    reclaimIfStillIdle(key, player);
                }
            }
        }
    }

    private void reclaimIfStillIdle(IdentityScopedKey<ServerLevel, BlockPos> key, AudioPlayer expectedPlayer) {
        // Compared by reference against the player seen during the sweep.
        if (activePlayers.get(key) != expectedPlayer) {
            return; // The receiver was removed or re-created meanwhile.
        }
        long now = System.currentTimeMillis();
        // The decision is made again with a fresh time, because the player may have resumed since
        // the sweep.
        long since = lastActiveMillis.computeIfAbsent(key, k -> now);
        IdleReclaim.Decision current =
                IdleReclaim.decide(expectedPlayer.getPlayingTrack() != null, expectedPlayer.isPaused(), since, now);
        if (current == IdleReclaim.Decision.ACTIVE) {
            lastActiveMillis.put(key, now);
        } else if (current == IdleReclaim.Decision.RECLAIM) {
            // Only a RECLAIM decision tears the pipeline down; any other result leaves it in
            // place.
            removePlayer(key);
        }
    }

    public YoutubeAudioSourceManager getYoutubeSource() {
        // May be null when the registry registered no YouTube source.
        return ytSource;
    }

    public static AudioManager get() {
        // Always the single instance created when the class loaded.
        return get;
    }

    public AudioPlayerManager playerManager() {
        // The shared manager that creates, loads, encodes and decodes for every receiver.
        return playerManager;
    }
}
