/*
 * Keeps one audio session per receiver position in a level: a player, the TrackScheduler listening
 * to it, an AudioEncoder, an optional VideoRelay and a last-active time, all held in maps under
 * the same sessionKey. Sessions are built lazily by getOrCreatePlayer, which also restores the
 * receiver's saved track and queue. Client controls arrive through handleControl, which checks the
 * lock, may revive a reclaimed session, then acts on the scheduler and writes the result back to
 * the receiver. URL requests go through play and startLoad: the loader's callbacks free the
 * in-flight slot, then hop back through level.method_8503().execute to queue tracks and persist
 * them. A daemon sweep every five minutes tears down idle sessions through removePlayer, the same
 * teardown used for replaced receivers and shutdown.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.media.MediaFolderSourceManager;
import com.callaza.soundstage.audio.media.TwitchVideoSourceManager;
import com.callaza.soundstage.audio.media.WebMediaSourceManager;
import com.callaza.soundstage.audio.media.YoutubeVideoSourceManager;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.config.SoundstageConfigSpec;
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

import lombok.Getter;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    @Getter
    private static final AudioManager get = new AudioManager();

    /**
     * Built by AudioSourceRegistry in the constructor and used to create players, load URLs, and
     * encode and decode tracks. Persisted strings are this manager's own encoding, so decodeTrack
     * can only read what encodeTrack wrote through the same set of sources.
     */
    @Getter
    private final AudioPlayerManager playerManager;
    /**
     * A key is present here exactly while a session exists. The computeIfAbsent in
     * getOrCreatePlayer decides creation, the sweep iterates these keys, and
     * resumeAfterServerPause and reclaimIfStillIdle compare the stored player by reference to spot
     * a replaced session.
     */
    private final Map<IdentityScopedKey<class_3218, class_2338>, AudioPlayer> activePlayers = new ConcurrentHashMap<>();
    /**
     * Filled inside the creation lambda. currentReceiver compares a caller's scheduler against
     * this entry by reference, so work held by a scheduler from a torn-down session finds no
     * receiver and is dropped.
     */
    private final Map<IdentityScopedKey<class_3218, class_2338>, TrackScheduler> trackSchedulers = new ConcurrentHashMap<>();
    /**
     * getPlayer replaces an entry whose encoding loop is no longer alive, and removePlayer stops
     * it.
     */
    private final Map<IdentityScopedKey<class_3218, class_2338>, AudioEncoder> activeEncoders = new ConcurrentHashMap<>();
    /**
     * Holds an entry only when VideoRelay.forReceiver returned a relay for the receiver.
     */
    private final Map<IdentityScopedKey<class_3218, class_2338>, VideoRelay> activeRelays = new ConcurrentHashMap<>();
    /**
     * A single thread means two sweeps never run at once. The daemon flag keeps this thread from
     * holding the JVM open.
     */
    private final ScheduledExecutorService cleanupService = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Soundstage-Idle-Sweep");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * May be null, so loadFailed checks it before asking for an OAuth token.
     */
    private final YoutubeAudioSourceManager ytSource;
    /**
     * Capacity handed to pendingLoads. When play cannot get a slot for the session key from it,
     * the request is refused with a retry message.
     */
    public static final int MAX_PENDING_LOADS = 8;
    private final InFlightLimit<IdentityScopedKey<class_3218, class_2338>> pendingLoads = new InFlightLimit<>(MAX_PENDING_LOADS);

    /**
     * Updated at creation and whenever the sweep sees a session as active. Readers fill a missing
     * entry with the current time, so a session without a stamp starts its idle clock afresh
     * instead of being reclaimed at once.
     */
    private final Map<IdentityScopedKey<class_3218, class_2338>, Long> lastActiveMillis = new ConcurrentHashMap<>();

    /**
     * Every map lookup goes through this, so all five maps agree on a key built from the level and
     * pos.method_10062().
     */
    private static IdentityScopedKey<class_3218, class_2338> sessionKey(class_3218 level, class_2338 pos) {
        return IdentityScopedKey.of(level, pos.method_10062());
    }

    /**
     * Order matters here: the HTTP setting must be switched on before SoundstageConfig.settings()
     * is read for the registry. markCreated runs last, only once the sources and the sweep are in
     * place.
     */
    private AudioManager() {
        Configurator.setLevel(YoutubeOauth2Handler.class.getName(), Level.INFO);
        Configurator.setLevel(TwitchStreamAudioSourceManager.class.getPackageName(), Level.INFO);

        // A staged rig session that exercises HTTP stream resumes turns HTTP on for this session
        // before the source list is built.
        if (RigStaging.sessionRuns("soundstage:http-stream-resumes")) {
            SoundstageConfigSpec.enableHttpForRigSession();
        }

        // The media folder manager goes in the list passed ahead of the other sources, and only
        // when the config enables it.
        List<AudioSourceManager> first = SoundstageConfig.enableMediaFolder()
                ? List.of(new MediaFolderSourceManager())
                : List.of();
        AudioSourceRegistry.Result sources = AudioSourceRegistry.create(SoundstageConfig.settings(),
                first,
                YoutubeVideoSourceManager::new,
                TwitchVideoSourceManager::new,
                WebMediaSourceManager::new);
        this.playerManager = sources.playerManager();
        this.ytSource = sources.youtubeSource();
        // The first sweep runs five minutes after construction and then every five minutes. Its
        // errors are caught in cleanupIdlePlayers so the schedule keeps going.
        cleanupService.scheduleAtFixedRate(this::cleanupIdlePlayers,5,5,TimeUnit.MINUTES);
        AudioManagerState.markCreated();
    }

    /**
     * Returns the session player for the position, creating the whole session on first use. A
     * session whose scheduler no longer owns the receiver loaded there is torn down first, so a
     * replaced or removed block gets fresh state rather than the old queue.
     */
    public AudioPlayer getOrCreatePlayer(class_2338 pos, class_3218 level) {
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        class_2586 currentBlockEntity = level.method_8321(key.local());
        IAudioReceiver currentReceiver = currentBlockEntity instanceof IAudioReceiver found ? found : null;
        TrackScheduler existingScheduler = trackSchedulers.get(key);
        // When the scheduler does not own the receiver found now, removePlayer empties the key,
        // and computeIfAbsent below then builds a new session for the current receiver.
        if (existingScheduler != null && !existingScheduler.ownsReceiver(currentReceiver)) {
            removePlayer(key);
        }

        // computeIfAbsent runs this builder at most once per absent key, so concurrent callers
        // share one player. Every other map entry for the key is written inside it.
        return activePlayers.computeIfAbsent(key, ignored -> {
            class_2338 receiverPos = key.local();
            IAudioReceiver receiver = currentReceiver;
            AudioPlayer player = playerManager.createPlayer();
            // Stamping the creation time gives the sweep a starting point, so a new silent session
            // waits its full idle period.
            lastActiveMillis.put(key, System.currentTimeMillis());

            VideoRelay relay = VideoRelay.forReceiver(player, level, receiverPos, receiver);
            TrackScheduler scheduler = new TrackScheduler(player, receiverPos, level, receiver, relay);
            // The scheduler is registered as a listener before any restore, so it receives the
            // events for restored tracks.
            player.addListener(scheduler);
            trackSchedulers.put(key, scheduler);

            // Stays null when no receiver is loaded. The encoder then starts with no speaker list
            // and the relay's wanted check answers false.
            List<class_2338> targets = null;
            if (receiver != null) {
                targets = receiver.getSpeakers();
                // The receiver may store up to 200 (SET_VOLUME clamps to 0..200), but the player
                // gets at most 100: a saved 150 leaves the receiver at 150 and the player at 100.
                player.setVolume(Math.min(receiver.getVolume(), 100));
                scheduler.setLoopMode(receiver.getLoopMode());
                scheduler.setShuffle(receiver.isShuffle());

                String savedTrack = receiver.getCurrentTrackData();
                boolean hasQueue = receiver.getQueueData() != null && !receiver.getQueueData().isEmpty();
                // A restore happens only when there is a non-empty saved current track or a
                // non-empty queue. The pause state is set first, so a receiver saved as stopped
                // restores its track paused.
                if ((savedTrack != null && !savedTrack.isEmpty() || hasQueue)
                        && !RigStaging.fault("restore-skipped")) {
                    player.setPaused(!receiver.isPlaying());
                    restoreState(receiverPos, level, receiver, scheduler);
                }
            }

            AudioEncoder encoder = new AudioEncoder();
            if (relay != null) {
                List<class_2338> speakers = targets;
                // The supplier is evaluated on demand, so surround is wanted only while the
                // speaker list exists and SpeakerAudience reports a listener wanting it. The list
                // is first copied into an effectively final local for the lambda.
                relay.surround().setWanted(
                        () -> speakers != null && SpeakerAudience.wantsSurround(level, speakers));
            }
            // Surround is set before the encoding loop starts so the loop sees it from its first
            // frame.
            encoder.setSurround(relay != null ? relay.surround() : null);
            encoder.startEncodingLoop(player, level, receiverPos, targets, receiver);
            activeEncoders.put(key, encoder);
            // The relay starts only after the encoder is running, and is registered only when one
            // exists.
            if (relay != null) {
                relay.start();
                activeRelays.put(key, relay);
            }

            return player;
        });
    }

    /**
     * Decodes the saved current track first, then the saved queue in order, counting successes and
     * failures. It then writes the scheduler's state back, so undecodable entries drop out of the
     * receiver's storage. For example, a current track plus three queued entries with one bad
     * entry gives restored 3 and failed 1, and logs the warning.
     */
    private void restoreState(class_2338 pos, class_3218 level, IAudioReceiver receiver, TrackScheduler scheduler) {
        String currentData = receiver.getCurrentTrackData();
        long savedPosition = receiver.getCurrentTrackPosition();
        // The queue is copied so the loop walks a snapshot that later writes to the receiver
        // cannot change.
        List<String> queueData = receiver.getQueueData() == null
                ? Collections.emptyList() : new ArrayList<>(receiver.getQueueData());
        int restored = 0;
        int failed = 0;

        if (currentData != null && !currentData.isEmpty()) {
            AudioTrack track = decodeTrack(currentData);
            if (track != null) {
                // The pending seek is set before queueing, so the track starts at its saved
                // position instead of the beginning.
                scheduler.setPendingSeek(savedPosition);
                scheduler.queue(track, false);
                restored++;
            } else {
                failed++;
                LOGGER.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
            }
        }

        for (String qData : queueData) {
            AudioTrack t = decodeTrack(qData);
            if (t != null) {
                scheduler.queue(t, false);
                restored++;
            } else {
                failed++;
            }
        }

        // The write-back is skipped only under the staged restore-unflushed fault.
        if (!RigStaging.fault("restore-unflushed")) {
            scheduler.persistToReceiver();
        }
        if (failed > 0) {
            LOGGER.warn("Receiver at {} restored {} track(s) and dropped {} that would not decode. "
                            + "Persisted tracks are LavaPlayer's own encoding, so a source that has "
                            + "changed shape since they were saved renders them unreadable.",
                    pos, restored, failed);
        } else if (restored > 0) {
            LOGGER.info("Receiver at {} restored {} track(s) from saved state.", pos, restored);
        }
    }

    /**
     * Same as getOrCreatePlayer, but it also checks the session's encoder and replaces one whose
     * loop has died. The replacement keeps the scheduler's relay surround and takes the speaker
     * list from the receiver loaded now.
     */
    public AudioPlayer getPlayer(class_2338 pos, class_3218 level) {
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        AudioPlayer player = getOrCreatePlayer(pos, level);
        AudioEncoder encoder = activeEncoders.get(key);
        if (encoder != null && !encoder.isAlive()) {
            encoder.stop();
            AudioEncoder newEncoder = new AudioEncoder();
            TrackScheduler restarted = trackSchedulers.get(key);
            // The relay comes from the scheduler, not activeRelays, so the new encoder reuses the
            // surround of the relay the scheduler was built with.
            VideoRelay restartedRelay = restarted == null ? null : restarted.videoRelay();
            newEncoder.setSurround(restartedRelay != null ? restartedRelay.surround() : null);
            List<class_2338> targets = null;
            // Reads the receiver again so a speaker list changed since creation reaches the new
            // encoder.
            class_2586 blockEntity = level.method_8321(pos);
            IAudioReceiver receiver = null;
            if (blockEntity instanceof IAudioReceiver found) {
                targets = found.getSpeakers();
                receiver = found;
            }
            newEncoder.startEncodingLoop(player, level, pos, targets, receiver);
            activeEncoders.put(key, newEncoder);
        }
        return player;
    }

    /**
     * Returns Base64 of the manager's track encoding, or an empty string when the track is live
     * input or encoding throws. Callers treat an empty string as nothing to restore: restoreState
     * and reviveIfNeeded skip an empty current track.
     */
    public String encodeTrack(AudioTrack track) {
        // Live input has no stored form, so it persists as empty unless the staged share-saved
        // fault is on.
        if (track instanceof LiveInputTrack && !RigStaging.fault("share-saved")) {
            return "";
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            playerManager.encodeTrack(new MessageOutput(baos), track);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LOGGER.error("Failed to encode track for persistence", e);
            return "";
        }
    }

    /**
     * Inverse of encodeTrack. Any exception, including malformed Base64 or a null argument, is
     * logged and becomes null, which every caller counts as a dropped track.
     */
    public AudioTrack decodeTrack(String base64) {
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            return playerManager.decodeTrack(new MessageInput(bais)).decodedTrack;
        } catch (Exception e) {
            LOGGER.error("Failed to decode a persisted track; dropping it from the restored queue", e);
            return null;
        }
    }

    public void removePlayer(class_2338 pos, class_3218 level) {
        removePlayer(sessionKey(level, pos));
    }

    /**
     * Tears a session down in this order: end live shares, start the scheduler's teardown,
     * unregister it, destroy the player, then drop the timestamp and pending slots and stop the
     * encoder and relay. Each step checks for a missing entry, so an unknown key only causes empty
     * map removals.
     */
    private void removePlayer(IdentityScopedKey<class_3218, class_2338> key) {
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler != null) {
            if (!RigStaging.fault("shares-outlive-receiver")) {
                // Shares are ended with RECEIVER_GONE unless the staged shares-outlive-receiver
                // fault is on.
                LiveInputSessions.endAllFor(scheduler, LiveInputSession.End.RECEIVER_GONE);
            }
            scheduler.beginTeardown();
            // The two-argument remove only drops the entry while it still maps to this scheduler,
            // so a scheduler registered under the key meanwhile stays.
            trackSchedulers.remove(key, scheduler);
        } else {
            trackSchedulers.remove(key);
        }
        AudioPlayer player = activePlayers.remove(key);
        if (player != null) {
            player.destroy();
        }
        lastActiveMillis.remove(key);
        // Releases any in-flight slots held for this key, so a new session at the same position
        // starts with full capacity.
        pendingLoads.forget(key);
        AudioEncoder encoder = activeEncoders.remove(key);
        if (encoder != null) encoder.stop();
        VideoRelay relay = activeRelays.remove(key);
        if (relay != null) relay.stop();
    }

    /**
     * Forgets every live share, removes each session through the normal teardown, then clears
     * every map. The clears also catch entries that have no player, such as a stale timestamp.
     */
    public void shutdown() {
        LiveInputSessions.forgetAll();
        // Removing while iterating is allowed here because ConcurrentHashMap's key set iterator
        // tolerates concurrent changes.
        for (IdentityScopedKey<class_3218, class_2338> key : activePlayers.keySet()) {
            removePlayer(key);
        }
        activePlayers.clear();
        trackSchedulers.clear();
        activeEncoders.clear();
        activeRelays.clear();
        lastActiveMillis.clear();
        pendingLoads.clear();
        SpeakerAudience.forgetAll();
    }

    // The few controls that act on a live track; only these revive a reclaimed receiver.
    private static boolean needsLiveTrack(SpeakerControlC2SPacket.Action action) {
        // The switch names every action with no default branch, so adding an Action constant fails
        // to compile until it is sorted into one group.
        return switch (action) {
            case PLAY_PAUSE, SKIP, SEEK, QUEUE, SHARE_START -> true;
            case STOP, REQUEST_SYNC, CLOSE_SYNC, SET_VOLUME, TOGGLE_LOOP, TOGGLE_SHUFFLE,
                 TOGGLE_LOCK, TOGGLE_PICTURE, TOGGLE_LEVELLING, SHARE_STOP -> false;
        };
    }

    /**
     * Returns true only when it queued the saved current track. That needs a registered, reclaimed
     * scheduler with nothing playing, a receiver it still owns, and a saved track that decodes.
     * The saved queue is not restored here, only the current track with its saved position.
     */
    public boolean reviveIfNeeded(class_2338 pos, class_3218 level) {
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler == null || !scheduler.isReclaimed()) return false;
        // A reclaimed scheduler that is already playing again needs no revival.
        if (scheduler.getPlayer().getPlayingTrack() != null) return false;

        IAudioReceiver receiver = currentReceiver(key, scheduler);
        if (receiver == null) return false;
        String currentData = receiver.getCurrentTrackData();
        if (currentData == null || currentData.isEmpty()) {
            LOGGER.warn("Receiver at {} is reclaimed but holds no snapshot to revive from.", pos);
            return false;
        }
        LOGGER.info("Receiver at {} was reclaimed while idle; reviving from saved state.", pos);
        AudioTrack track = decodeTrack(currentData);
        if (track == null) {
            LOGGER.warn("Receiver at {} could not decode its saved current track; it will not resume.", pos);
            return false;
        }
        scheduler.setPendingSeek(receiver.getCurrentTrackPosition());
        scheduler.queue(track, false);
        LOGGER.info("Receiver at {} restored 1 track(s) from saved state.", pos);
        return true;
    }

    // Resumes a session once the server's pause ends, reviving it first if it was reclaimed
    // in the meantime.
    void resumeAfterServerPause(class_2338 pos, class_3218 level, AudioPlayer expected) {
        // The player identity check makes a late call for a replaced or removed session do
        // nothing.
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        if (activePlayers.get(key) != expected) return;

        TrackScheduler scheduler = trackSchedulers.get(key);
        // Without a current receiver there is no saved state to revive, so the player is simply
        // unpaused.
        if (scheduler == null || currentReceiver(key, scheduler) == null) {
            expected.setPaused(false);
            return;
        }
        // A revived track starts by unpausing the player. Otherwise the scheduler's own resume is
        // used with false.
        if (reviveIfNeeded(pos, level)) {
            expected.setPaused(false);
            return;
        }
        scheduler.resume(false);
    }

    /**
     * Returns null both when no session exists and when the registered scheduler no longer owns
     * the receiver at the position.
     */
    public TrackScheduler getScheduler(class_2338 pos, class_3218 level) {
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        TrackScheduler scheduler = trackSchedulers.get(key);
        return scheduler != null && currentReceiver(key, scheduler) != null ? scheduler : null;
    }

    /** Whether the scheduler still belongs to the receiver loaded at this position. */
    boolean isCurrentSession(class_3218 level, class_2338 pos, TrackScheduler scheduler) {
        // Unlike isRegisteredSession, this also requires the receiver to be loaded and owned by
        // the scheduler.
        return currentReceiver(sessionKey(level, pos), scheduler) != null;
    }

    /** Whether the scheduler is the one registered for this position. */
    boolean isRegisteredSession(class_3218 level, class_2338 pos, TrackScheduler scheduler) {
        // A reference comparison only; the receiver is not checked.
        return trackSchedulers.get(sessionKey(level, pos)) == scheduler;
    }

    /**
     * Returns the receiver only when the scheduler is the one registered under the key and the
     * block entity, loaded at the key's level and position, is a receiver it owns. Load callbacks
     * and broadcasts use this to discard work for sessions that were replaced or torn down.
     */
    private IAudioReceiver currentReceiver(IdentityScopedKey<class_3218, class_2338> key, TrackScheduler scheduler) {
        if (trackSchedulers.get(key) != scheduler) return null;
        class_2586 blockEntity = WorldAccess.blockEntityIfLoaded(key.scope(), key.local());
        return blockEntity instanceof IAudioReceiver receiver && scheduler.ownsReceiver(receiver)
                ? receiver : null;
    }

    /**
     * Remembers the language of whoever is controlling a receiver that has screens.
     */
    public static void noteController(IAudioReceiver receiver, class_3222 player) {
        // Only ReceiverBlockEntity stores a language; other receivers are left as they are.
        if (receiver instanceof ReceiverBlockEntity withScreens) {
            withScreens.setControllerLanguage(Players.language(player));
        }
    }

    /**
     * The order of checks matters. SHARE_STOP needs no receiver, CLOSE_SYNC passes even on locked
     * receivers, and the lock applies to everything except REQUEST_SYNC. TOGGLE_LOCK runs before
     * any session is created. Every later action goes through getPlayer, so it builds the session
     * if absent.
     */
    public void handleControl(class_2338 pos, SpeakerControlC2SPacket.Action action, String stringData, int intData, long longData, class_3222 player) {
        if (action == SpeakerControlC2SPacket.Action.SHARE_STOP) {
            // Shares are keyed by the sharing player's method_5667(), so stopping needs neither
            // the position nor a loaded receiver.
            LiveInputSessions.stop(player.method_5667(), LiveInputSession.End.STOPPED);
            return;
        }

        class_3218 level = Players.level(player);
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        class_2586 blockEntity = WorldAccess.blockEntityIfLoaded(level, pos);
        if (!(blockEntity instanceof IAudioReceiver receiver)) return;
        if (action == SpeakerControlC2SPacket.Action.CLOSE_SYNC) {
            // Closing the viewer is handled before the lock check so a locked receiver still lets
            // a viewer close.
            MetadataViewers.closed(level, pos, player);
            return;
        }
        if (!receiver.mayControl(player) && action != SpeakerControlC2SPacket.Action.REQUEST_SYNC) {
            player.method_64398(class_2561.method_43470("This receiver is locked by the owner."));
            // A refused share also gets a refusal packet so the client knows the share did not
            // start.
            if (action == SpeakerControlC2SPacket.Action.SHARE_START) {
                Network.sendToPlayer(player, LiveInputStateS2CPacket.refused(pos));
            }
            return;
        }
        if (action != SpeakerControlC2SPacket.Action.REQUEST_SYNC) {
            // Plain sync requests do not count as control, so they leave the stored controller
            // language alone.
            noteController(receiver, player);
        }

        if (action == SpeakerControlC2SPacket.Action.TOGGLE_LOCK) {
            if (receiver.mayToggleLock(player)) {
                receiver.setLocked(!receiver.isLocked());
                player.method_64398(class_2561.method_43470("Receiver is now " + (receiver.isLocked() ? "Locked" : "Unlocked")));
                // Metadata is resent only if a session exists; toggling the lock never creates
                // one.
                TrackScheduler scheduler = trackSchedulers.get(key);
                if (scheduler != null) {
                    scheduler.syncMetadata();
                }
            } else {
                player.method_64398(class_2561.method_43470("Only the owner can lock this receiver."));
            }
            return;
        }

        TrackScheduler before = trackSchedulers.get(key);
        // Captured before revival and session creation, so PLAY_PAUSE decides from the state the
        // player saw when pressing.
        boolean wasPlaying = before != null && before.isActivelyPlaying();

        // Only the actions in needsLiveTrack revive a reclaimed session, so a volume change on an
        // idle receiver does not reload its track.
        boolean revived = needsLiveTrack(action) && reviveIfNeeded(pos, level);
        AudioPlayer audioPlayer = getPlayer(pos, Players.level(player));
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (audioPlayer == null || scheduler == null) return;

        switch (action) {
            case PLAY_PAUSE -> {
                // Pausing needs no cap check. Starting does, and a refusal leaves the receiver's
                // playing flag set from the scheduler as it stands.
                if (wasPlaying) {
                    audioPlayer.setPaused(true);
                } else if (mayStartPlaying(scheduler, player)) {
                    // A deliberate press lifts any suspension left by earlier load failures.
                    scheduler.clearSuspension();
                    // After a revival the saved track is already queued, so unpausing the player
                    // is enough. Otherwise the scheduler's resume(true) handles it.
                    if (revived) {
                        audioPlayer.setPaused(false);
                    } else {
                        scheduler.resume(true);
                    }
                }
                receiver.setPlaying(scheduler.isActivelyPlaying());
                scheduler.syncMetadata();
            }
            case SKIP -> {
                scheduler.clearSuspension();
                scheduler.skipTrack();
                // The queue is persisted after the skip so a restart restores the new current
                // track and the shortened queue.
                persistQueueState(key, scheduler);
            }
            case SEEK -> {
                // Negative seeks clamp to 0. The receiver's stored position is updated right away
                // rather than waiting for the next persist.
                long position = Math.max(0, longData);
                scheduler.seek(position);
                receiver.setCurrentTrackPosition(position);
            }
            // Goes through play with the requesting player, so the URL checks, the playing cap and
            // the in-flight slot limit all apply.
            case QUEUE -> play(pos, stringData, Players.level(player), player);
            case SHARE_START -> startShare(pos, level, scheduler, receiver, player);
            case STOP -> {
                // Clearing the stored track, position and queue after stopping keeps a later
                // restore or revival from bringing them back.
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
                // Clamped to 0..200 and stored in full, while the player gets at most 100: 250
                // stores 200 and sets 100, and -5 stores 0.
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
                receiver.setShuffle(scheduler.isShuffle());
                scheduler.syncMetadata();
            }
            case TOGGLE_PICTURE -> {
                receiver.setPictureEnabled(!receiver.isPictureEnabled());
                // Replay the current track so the new picture setting applies to it.
                if (!RigStaging.fault("picture-toggle-late")) {
                    // The replay is skipped only under the staged picture-toggle-late fault.
                    scheduler.replayCurrent();
                }
            }
            case TOGGLE_LEVELLING -> {
                receiver.setLevelling(!receiver.isLevelling());
                // Only the stored flag changes here; the scheduler just resends metadata.
                scheduler.syncMetadata();
            }
        }
    }

    /**
     * Refuses a share for the first of these reasons: a staged refusal, live input switched off in
     * the config, or no Opus codec. Otherwise it applies the playing cap. The cap check is skipped
     * once a refusal is found, so the player gets one message, and every refusal also sends the
     * client a refusal packet.
     */
    private void startShare(class_2338 pos, class_3218 level, TrackScheduler scheduler,
            IAudioReceiver receiver, class_3222 player) {
        String refusal = RigStaging.fault("share-refused")
                ? "chat.soundstage.share.disabled"
                : !SoundstageConfig.enableLiveInput()
                        && !RigStaging.fault("live-input-unchecked")
                ? "chat.soundstage.share.disabled"
                : !OpusCodec.available()
                        ? "chat.soundstage.share.no_codec"
                        : null;

        if (refusal != null) {
            player.method_64398(class_2561.method_43471(refusal).method_27692(class_124.field_1061));
        }
        if (refusal != null || !mayStartPlaying(scheduler, player)) {
            // Tell the client the share did not start.
            Network.sendToPlayer(player, LiveInputStateS2CPacket.refused(pos));
            return;
        }

        // The session is begun before the scheduler switches to its track, and the started packet
        // carries the session id the client needs.
        LiveInputSession session = LiveInputSessions.begin(player, level, pos, scheduler);
        scheduler.startLiveShare(new LiveInputTrack(session));
        receiver.setPlaying(scheduler.isActivelyPlaying());
        Network.sendToPlayer(player, LiveInputStateS2CPacket.started(pos, session.id()));
        LOGGER.info("Receiver at {} is playing audio shared by {}", pos, session.sharerName());
    }

    /**
     * Writes the scheduler's current track, position, queue and paused state to the receiver, but
     * only when the receiver is still current. With no track, or a live track, the stored current
     * track is cleared to an empty string and position 0.
     */
    private void persistQueueState(IdentityScopedKey<class_3218, class_2338> key, TrackScheduler scheduler) {
        IAudioReceiver receiver = currentReceiver(key, scheduler);
        if (receiver != null) {
            com.sedmelluq.discord.lavaplayer.track.AudioTrack current = scheduler.getPlayer().getPlayingTrack();
            if (current != null && !(current instanceof LiveInputTrack)) {
                // Live audio has no bytes to store.
                receiver.setCurrentTrackData(encodeTrack(current));
                receiver.setCurrentTrackPosition(current.getPosition());
            } else {
                receiver.setCurrentTrackData("");
                receiver.setCurrentTrackPosition(0);
            }
            
            List<String> dataList = new ArrayList<>();
            // Iterates the scheduler's queue in order, so a restore queues the entries in the same
            // sequence.
            for (TrackScheduler.QueueEntry entry : scheduler.getQueue()) {
                // Entries without an encoding cannot be restored, so they are not kept.
                if (!entry.encoded().isEmpty()) {
                    dataList.add(entry.encoded());
                }
            }
            receiver.setQueueData(dataList);
            // Stores the inverse of the player's pause flag, so a paused track restores paused.
            receiver.setPlaying(!scheduler.getPlayer().isPaused());
        }
    }

    /**
     * Sends one chat message through broadcastToNearby, so it reaches the same players and
     * respects the same receiver check.
     */
    public void broadcastMessage(class_2338 pos, class_3218 level, TrackScheduler scheduler, class_2561 message) {
        broadcastToNearby(pos, level, scheduler, player -> player.method_64398(message));
    }

    public void broadcastToNearby(class_2338 pos, class_3218 level, TrackScheduler scheduler,
                                  Consumer<class_3222> action) {
        // The whole body is queued through level.method_8503().execute, so the receiver check and
        // player search run there, not on the caller's thread.
        level.method_8503().execute(() -> {
            IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
            IAudioReceiver receiver = currentReceiver(key, scheduler);
            if (receiver == null) return;
            List<class_2338> speakers = new ArrayList<>();
            if (receiver.getSpeakers() != null) speakers.addAll(receiver.getSpeakers());
            // A receiver with no speakers is heard at its own position.
            if (speakers.isEmpty()) speakers.add(pos);
            Set<class_3222> notified = new HashSet<>();
            for (class_2338 speakerPos : speakers) {
                // Each speaker gets the box from new class_238(speakerPos).method_1014(64.0),
                // searched with method_18467. The notified set dedupes overlaps, so two speakers
                // near the same player send one message.
                class_238 aabb = new class_238(speakerPos).method_1014(64.0);
                for (class_3222 p : level.method_18467(class_3222.class, aabb)) {
                    // Each player is reached once, however many speakers are near them.
                    if (notified.add(p)) action.accept(p);
                }
            }
        });
    }

    /**
     * Checks run in this order: URL allowed, host readable, session exists with a current
     * receiver, playing cap, in-flight slot, then load suspension. A null player marks a
     * server-side request: it skips the cap and slot checks and gives up silently on a suspended
     * URL.
     */
    public void play(class_2338 pos, String url, class_3218 level, class_3222 player) {
        if (!SoundstageConfig.isUrlAllowed(url)) {
            if (player != null) {
                player.method_64398(class_2561.method_43470("That URL is not permitted on this server.")
                        .method_27692(class_124.field_1061));
            }
            return;
        }
        // A host the address check cannot read is refused before the load starts.
        if (PrivateNetworkAccess.unreadableHost(url)) {
            if (player != null) {
                player.method_64398(class_2561.method_43470("That URL's host is not written in a "
                        + "form this server accepts; write the full address or name.")
                        .method_27692(class_124.field_1061));
            }
            return;
        }
        IdentityScopedKey<class_3218, class_2338> key = sessionKey(level, pos);
        // Ensures the session exists so a request to an idle position creates its player before
        // the load.
        getPlayer(pos, level);
        TrackScheduler scheduler = trackSchedulers.get(key);
        if (scheduler == null || currentReceiver(key, scheduler) == null) return;
        AudioPlayer notificationPlayer = activePlayers.get(key);
        // The cap applies only when nothing is playing yet; adding to the queue of a playing
        // receiver is never refused by it.
        if (player != null && (notificationPlayer == null || notificationPlayer.getPlayingTrack() == null)
                && !mayStartPlaying(scheduler, player)) {
            return;
        }

        // Player requests take one of the receiver's limited in-flight load slots.
        Runnable settle = player == null || RigStaging.fault("cap-ignored")
                ? () -> {} : pendingLoads.tryAcquire(key);
        // Under the staged slots-kept fault the granted settle is swapped for a no-op, so that
        // slot is not released.
        if (settle != null && RigStaging.fault("slots-kept")) {
            settle = () -> {};
        }
        if (settle == null) {
            player.method_64398(class_2561.method_43470("Still loading earlier requests for this "
                    + "receiver; try again in a moment.").method_27692(class_124.field_1061));
            return;
        }

        if (scheduler.isLoadingSuspendedForUrl(url) && !RigStaging.fault("breaker-ignored")) {
            // A suspended URL only loads again when a player asks for it.
            if (player == null) {
                return;
            }
            if (!RigStaging.fault("breaker-retry-ignored")) {
                scheduler.clearSuspension();
            }
        }

        try {
            startLoad(key, pos, url, level, player, scheduler, settle);
        } catch (RuntimeException e) {
            settle.run();
            throw e;
        }
    }

    /** The scheduler a finished load lands on: the one it started with, unless a staged fault picks the current one. */
    private TrackScheduler loadTarget(IdentityScopedKey<class_3218, class_2338> key, class_2338 pos,
            class_3218 level, TrackScheduler started) {
        // Normally the load lands on the scheduler it started with, and currentReceiver later
        // drops it if that session has since been replaced.
        if (!RigStaging.fault("stale-load-lands")) return started;
        getPlayer(pos, level);
        TrackScheduler now = trackSchedulers.get(key);
        return now != null ? now : started;
    }

    /**
     * The private network rule is applied when the reference is built. allowPrivate is captured
     * once, so the failure message is judged by the same setting the load used.
     */
    private void startLoad(IdentityScopedKey<class_3218, class_2338> key, class_2338 pos, String url, class_3218 level,
            class_3222 player, TrackScheduler scheduler, Runnable settle) {
        // Operator status can relax the private network rule only for player requests.
        boolean operator = player != null && IAudioReceiver.operator(player);
        boolean allowPrivate = SoundstageConfig.allowPrivateNetworkHosts();
        playerManager.loadItem(PrivateNetworkAccess.reference(url, allowPrivate, operator), new AudioLoadResultHandler() {
            // Each callback releases the slot first, on the loader's thread, so the slot frees
            // even when the session has gone.
            @Override
            public void trackLoaded(AudioTrack track) {
                settle.run();
                level.method_8503().execute(() -> {
                    TrackScheduler target = loadTarget(key, pos, level, scheduler);
                    if (currentReceiver(key, target) == null) return;
                    // Checks room for a single track. A full queue gets a message and the track is
                    // discarded.
                    if (QueueAdmission.of(target.queueSize(), SoundstageConfig.maxQueueSize(), 1, 1).full()) {
                        broadcastMessage(pos, level, target, class_2561.method_43470("Queue is full (" + SoundstageConfig.maxQueueSize() + " tracks).").method_27692(class_124.field_1061));
                        return;
                    }
                    // Recording success before queueing lets the scheduler clear any failure count
                    // for this URL.
                    target.onLoadSucceeded(url);
                    target.queue(track);
                    persistQueueState(key, target);
                });
            }

            // An empty playlist is ignored without a message. A search with no selection picks the
            // first result. When PlaylistPolicy asks for only the selection, it is handed to
            // trackLoaded, which applies the single-track checks.
            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                settle.run();
                level.method_8503().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    if (playlist.getTracks().isEmpty()) return;
                    AudioTrack selected = playlist.getSelectedTrack();
                    if (selected == null && playlist.isSearchResult()) selected = playlist.getTracks().get(0);
                    if (PlaylistPolicy.decide(url, playlist.isSearchResult(), selected != null)
                            == PlaylistPolicy.Decision.SELECTED_ONLY && selected != null) {
                        trackLoaded(selected);
                        return;
                    }
                    // Room is judged from the current queue size, the queue limit, the playlist
                    // track limit and the playlist size.
                    QueueAdmission admission = QueueAdmission.of(scheduler.queueSize(), SoundstageConfig.maxQueueSize(),
                            SoundstageConfig.maxPlaylistTracks(), playlist.getTracks().size());
                    // indexOf gives -1 when there is no selected track, and order is built for the
                    // available count before the full check.
                    int[] order = PlaylistPolicy.order(admission.available(), playlist.getTracks().indexOf(selected));
                    if (admission.full()) {
                        broadcastMessage(pos, level, scheduler, class_2561.method_43470("Queue is full (" + SoundstageConfig.maxQueueSize() + " tracks).").method_27692(class_124.field_1061));
                        return;
                    }
                    scheduler.onLoadSucceeded(url);
                    // Only the admitted number of tracks is queued, taken in the order
                    // PlaylistPolicy returned.
                    for (int i = 0; i < admission.accepted(); i++) scheduler.queue(playlist.getTracks().get(order[i]));
                    persistQueueState(key, scheduler);
                    String summary = admission.truncated()
                            ? "Queued " + admission.accepted() + " of " + admission.available() + " tracks from " + playlist.getName() + " (limit reached)"
                            : "Queued playlist: " + playlist.getName();
                    // Players hear of the playlist only when it was cut short by a limit.
                    if (admission.truncated()) broadcastMessage(pos, level, scheduler, class_2561.method_43470(summary).method_27692(class_124.field_1054));
                });
            }

            // A URL that no source matches is logged and announced, but it counts as a failure for
            // the scheduler only under the staged no-matches-trips fault.
            @Override
            public void noMatches() {
                settle.run();
                level.method_8503().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    LOGGER.warn("Receiver at {} found no source that could load {}", pos, url);
                    broadcastMessage(pos, level, scheduler, class_2561.method_43470("No matches found for: " + url).method_27692(class_124.field_1061));
                    if (RigStaging.fault("no-matches-trips")) scheduler.onLoadFailed(url,
                            new FriendlyException("staged: "
                                    + "no matches treated as a failure",
                                    FriendlyException.Severity.COMMON,
                                    null));
                });
            }

            // A private network refusal is announced with its own message and returns before
            // onLoadFailed, so it does not count toward the URL's suspension. Other failures are
            // recorded, and may then start the OAuth flow.
            @Override
            public void loadFailed(FriendlyException exception) {
                settle.run();
                level.method_8503().execute(() -> {
                    if (currentReceiver(key, scheduler) == null) return;
                    LOGGER.warn("Receiver at {} failed to load {}", pos, url, exception);
                    // A refusal by the private network check gets its own message.
                    String refused = PrivateNetworkAccess.messageFor(exception, allowPrivate);
                    String source = SourceKey.forUrl(url);
                    broadcastMessage(pos, level, scheduler, class_2561.method_43470(refused != null
                            ? refused : LoadFailureMessage.forPlayer(source, exception.getMessage())).method_27692(class_124.field_1061));
                    if (refused != null) return;
                    // Record the failure before possibly starting the OAuth flow.
                    scheduler.onLoadFailed(url, exception);
                    // OAuth starts only when all of these hold: the requester is in this level,
                    // method_3724() is true, the message looks like an auth failure for the
                    // source, and a YouTube source exists with no access token.
                    if (player != null && Players.level(player) == level
                            && Players.level(player).method_8503().method_3724()
                            && LoadFailureMessage.looksLikeAuthFailure(source, exception.getMessage())
                            && ytSource != null && !ytSource.getOauth2Handler().hasAccessToken()) {
                        SoundstageCommand.triggerOAuthFlow(player, false);
                    }
                });
            }
        });
    }

    /**
     * Counts across every registered session, one check per scheduler, so its cost grows with the
     * number of sessions.
     */
    public int playingReceiverCount() {
        int playing = 0;
        for (TrackScheduler scheduler : trackSchedulers.values()) {
            if (scheduler.isActivelyPlaying()) playing++;
        }
        return playing;
    }

    /**
     * A cap of 0 or less means no limit, and a scheduler that is already playing always passes.
     * With a cap of 4 and 4 sessions playing, a fifth is refused and the player is told the cap.
     * The player must be non-null, because a refusal messages them.
     */
    public boolean mayStartPlaying(TrackScheduler scheduler, class_3222 player) {
        if (RigStaging.fault("cap-ignored")) return true;
        if (RigStaging.fault("cap-always-refuses")) {
            player.method_64398(class_2561.method_43469(
                    "chat.soundstage.too_many_playing", 0).method_27692(class_124.field_1061));
            return false;
        }
        int cap = SoundstageConfig.maxPlayingReceivers();
        if (cap <= 0 || scheduler.isActivelyPlaying() || playingReceiverCount() < cap) return true;
        player.method_64398(class_2561.method_43469(
                "chat.soundstage.too_many_playing", cap).method_27692(class_124.field_1061));
        return false;
    }

    private void cleanupIdlePlayers() {
        // Wrapping the sweep keeps the fixed-rate schedule alive after an error.
        try {
            sweepIdlePlayers();
        } catch (Throwable t) {
            // A scheduled task that throws is cancelled for good, which would end the
            // sweep for the rest of the session.
            LOGGER.error("Idle sweep failed; it will run again at its next interval", t);
        }
    }

    /**
     * Walks a snapshot of the session keys. Active sessions refresh their stamp, waiting ones are
     * skipped, and any other decision schedules reclaimIfStillIdle with the player seen now.
     */
    private void sweepIdlePlayers() {
        long now = System.currentTimeMillis();
        for (IdentityScopedKey<class_3218, class_2338> key : new ArrayList<>(activePlayers.keySet())) {
            AudioPlayer player = activePlayers.get(key);
            if (player == null) continue;
            // A missing stamp is filled with now, so such a session starts waiting instead of
            // being reclaimed straight away.
            long since = lastActiveMillis.computeIfAbsent(key, ignored -> now);
            IdleReclaim.Decision decision = IdleReclaim.decide(
                    player.getPlayingTrack() != null, player.isPaused(), since, now);
            if (decision == IdleReclaim.Decision.ACTIVE) {
                lastActiveMillis.put(key, now);
                continue;
            }
            if (decision == IdleReclaim.Decision.WAITING) continue;
            // Reclaim on the server thread when there is one.
            class_3218 level = key.scope();
            if (level.method_8503() != null) {
                // Reclaim work goes through level.method_8503().execute when that returns a
                // runner, and runs on the sweep thread otherwise.
                level.method_8503().execute(() -> reclaimIfStillIdle(key, player));
            } else {
                reclaimIfStillIdle(key, player);
            }
        }
    }

    /**
     * The state is checked again because the session may have changed between the sweep and this
     * run. Only the same player, still judged RECLAIM, is removed; a WAITING result leaves the
     * session alone.
     */
    private void reclaimIfStillIdle(IdentityScopedKey<class_3218, class_2338> key, AudioPlayer expectedPlayer) {
        // A player replaced since the sweep means a new session, which this stale reclaim must not
        // remove.
        if (activePlayers.get(key) != expectedPlayer) return;
        long now = System.currentTimeMillis();
        long since = lastActiveMillis.computeIfAbsent(key, ignored -> now);
        IdleReclaim.Decision current = IdleReclaim.decide(
                expectedPlayer.getPlayingTrack() != null, expectedPlayer.isPaused(), since, now);
        if (current == IdleReclaim.Decision.ACTIVE) {
            lastActiveMillis.put(key, now);
            return;
        }
        if (current == IdleReclaim.Decision.RECLAIM) {
            removePlayer(key);
        }
    }

    /**
     * May return null; startLoad's failure handler checks for that before using it.
     */
    public YoutubeAudioSourceManager getYoutubeSource() {
        return ytSource;
    }
}
