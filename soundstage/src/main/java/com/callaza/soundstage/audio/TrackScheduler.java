package com.callaza.soundstage.audio;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.FailureBreakers;
import com.callaza.soundstage.core.LoadFailureMessage;
import com.callaza.soundstage.core.QueueLoopPolicy;
import com.callaza.soundstage.core.SeekTracker;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.core.StreamRedial;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.TrackQueue;
import com.callaza.soundstage.core.YoutubeThumbnail;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.network.NetworkHandler;
import com.callaza.soundstage.network.NowPlayingS2CPacket;
import com.callaza.soundstage.network.SpeakerMetadataS2CPacket;
import com.callaza.soundstage.util.WorldAccess;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.TrackMarker;
import com.sedmelluq.discord.lavaplayer.track.TrackMarkerHandler;

import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One per receiver: drives its audio player, queue, loop and shuffle modes,
 * failure handling and the metadata sent to nearby clients.
 */
public class TrackScheduler extends AudioEventAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    @Getter
    private final AudioPlayer player;

    private final TrackQueue queue = new TrackQueue(t -> AudioManager.get().encodeTrack(t));

    private final BlockPos pos;
    private final ServerLevel level;

    private final IAudioReceiver receiver;

    /** The shared part of this receiver's picture, if it has one. */
    @Nullable
    private final VideoRelay videoRelay;

    // The audio choices a track offers are resolved against this receiver's
    // remembered language and per-track choices, exposed as an object the track calls into.
    private final SoundChoices soundChoices = new SoundChoices() {
        @Override
        public String language() {
            // Without a receiver there is no remembered language.
            return receiver == null ? null : receiver.audioLanguage();
        }

        @Override
        public String trackChoice(String identifier) {
            return TrackScheduler.this.trackChoice(identifier);
        }

        @Override
        public void offered() {
            // New choices were offered, so clients get the updated metadata.
            syncMetadata();
        }
    };

    /** The audio choice remembered for this track, or null when it is automatic. */
    private String trackChoice(String identifier) {
        if (receiver == null || identifier == null) return null;
        String choice = receiver.audioChoices().get(identifier);
        // The value "auto", written by chooseAudio, stands for no per-track choice.
        return "auto".equals(choice) ? null : choice;
    }

    /**
     * The audio choices this track holds and this receiver may choose from, or null
     * when there are no entries and no language chosen.
     */
    private AudioChoice.Offer audioOffer(AudioTrack track) {
        if (receiver == null || track == null) return null;
        List<AudioChoice.Entry> entries = track instanceof VideoCapableTrack v ? v.audioEntries() : null;
        String language = receiver.audioLanguage();
        // With no entries and no language there is nothing to offer, so the metadata carries no
        // audio offer.
        if ((entries == null || entries.isEmpty()) && language == null) return null;
        return AudioChoice.offer(entries, language, trackChoice(track.getIdentifier()));
    }

    /**
     * 1 repeats the current track and 2 loops the whole queue. Any other value, 0 included, does
     * neither.
     */
    private int loopMode = 0;

    // Volatile: written on the audio thread (onTrackException/onTrackStuck) and
    // read on the server thread (onTrackEnd, syncMetadataNow).
    private volatile boolean currentTrackFailed = false;

    /** Tracks that end this soon after starting are counted as failed. */
    private static final long SILENT_FAILURE_MILLIS = 3_000L;

    /** The track whose marker at {@link #SILENT_FAILURE_MILLIS} was reached; read back in {@link #onTrackEnd}. */
    private volatile AudioTrack windowReachedBy;

    private final SeekTracker seekTracker = new SeekTracker();

    /** The last position reported to clients, kept while a track has not yet reported its own. */
    private long lastReportedPosition = 0L;

    /** The receiver is being dismantled; events arriving after this are ignored. */
    private volatile boolean tearingDown = false;

    /** A live stream that ended while paused, cloned at the moment that it stopped.
     * Resume plays this instead of whatever is queued behind it. */
    private volatile AudioTrack heldStream;

    /** Set when the player cleaned up an idle receiver's track. */
    private volatile boolean reclaimed = false;

    /** What was playing when the receiver was reclaimed, so the metadata keeps
     * showing it once no track is left to read. */
    private volatile ReclaimedTrack reclaimedTrack = null;

    private boolean shuffle = false;
    /**
     * -1 means no seek is pending. Any value of 0 or more is applied once at the next track start.
     */
    private long pendingSeek = -1;

    // Identifier of the last track announced as now playing; guards against
    // announcing the same track twice.
    private volatile String lastAnnouncedIdentifier;
    // Whether the announced track was a still image. Used to suppress
    // now-playing broadcasts while images follow one another.
    private volatile boolean lastAnnouncedStill;

    // Tracks failures and cooldowns per source. See FailureBreakers.
    private final FailureBreakers breakers = new FailureBreakers();

    /**
     * Tracks that have failed to play in a row. After {@link #IN_A_ROW_LIMIT}, the receiver
     * pauses. Cleared once a track plays past {@link #SILENT_FAILURE_MILLIS}.
     */
    private final AtomicInteger failedInARow = new AtomicInteger();
    /** Most recent failure, kept so the stop can explain itself. */
    private volatile String lastFailureDetail = "";
    /** The source of the most recent failure. */
    private volatile String lastFailureSource = "unknown";

    /**
     * A null track is counted under "unknown".
     */
    private static String source(AudioTrack track) {
        return track == null ? "unknown" : SourceKey.forUrl(track.getInfo().uri);
    }

    public TrackScheduler(AudioPlayer player, BlockPos pos, ServerLevel level, IAudioReceiver receiver,
                          @Nullable VideoRelay videoRelay) {
        this.player     = player;
        this.pos        = pos;
        this.level      = level;
        this.receiver   = receiver;
        this.videoRelay = videoRelay;
    }

    /** The shared part of this receiver's picture, or null when it plays no picture. */
    @Nullable
    public VideoRelay videoRelay() {
        return videoRelay;
    }

    /** Whether this scheduler drives {@code candidate}. */
    boolean ownsReceiver(IAudioReceiver candidate) {
        // A scheduler without a receiver owns none, not even a null candidate.
        return receiver != null && receiver == candidate;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public void setLoopMode(int mode) {
        this.loopMode = mode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setPendingSeek(long ms) {
        this.pendingSeek = ms;
        // Only a positive seek is recorded with the tracker here; onTrackStart records the pending
        // seek when it is applied.
        if (ms > 0) {
            seekTracker.requested(ms);
        }
    }

    public void queue(AudioTrack track, boolean endLoop) {
        if (!isActiveSession()) return;
        // Queuing onto an idle, paused player unpauses it so the new track is heard.
        if (endLoop && player.getPlayingTrack() == null) player.setPaused(false);
        // Passing true means the start does not interrupt. If something is already playing, the
        // track joins the queue instead.
        if (!player.startTrack(track, true)) {
            queue.add(track);
        }
        syncMetadata();
    }

    public void queue(AudioTrack track) {
        queue(track, true);
    }

    private QueueEntry pollNext() {
        TrackQueue.Entry next = queue.pollNext(shuffle);
        return next == null ? null : new QueueEntry(next);
    }

    public void nextTrack() {
        QueueEntry next = pollNext();
        if (next != null) {
            // Starting a queued track unpauses the player.
            player.setPaused(false);
        }
        // With an empty queue this passes null, which stops the current track.
        player.startTrack(next == null ? null : next.track(), false);
        syncMetadata();
    }

    /** Skips to the next entry in the queue, or – when looping a single track with nothing
     * queued – immediately restarts the current track instead of stopping. */
    public void skipTrack() {
        AudioTrack current = player.getPlayingTrack();
        // A held stream is dropped by a skip.
        AudioTrack held = takeHeldStream();
        if (current == null) current = held;
        // A track instance plays only once in the player, so repeat starts a clone. Live shares
        // are never restarted this way.
        if (loopMode == 1 && current != null && queue.isEmpty() && !(current instanceof LiveInputTrack)) {
            player.startTrack(current.makeClone(), false);
            player.setPaused(false);
            syncMetadata();
            return;
        }
        // The requeue happens before the poll. Under loop-all with an otherwise empty queue, the
        // skipped track goes back in and is immediately picked again.
        requeueCurrent(current, QueueLoopPolicy.Transition.SKIPPED);
        nextTrack();
    }

    /** Requeues a clone of the track under loop-all when the policy allows it for this transition. */
    private void requeueCurrent(AudioTrack track, QueueLoopPolicy.Transition transition) {
        // Live inputs are never put back in the queue.
        if (track == null || track instanceof LiveInputTrack) return;
        if (QueueLoopPolicy.shouldRequeue(loopMode == 2, transition)) {
            queue.add(track.makeClone());
        }
    }

    /**
     * Puts a player's live share on this receiver. Whatever was playing waits at the
     * head of the queue, at its position where it can seek, and plays after the share.
     */
    public void startLiveShare(LiveInputTrack share) {
        AudioTrack current = player.getPlayingTrack();
        AudioTrack held = takeHeldStream();
        if (current == null) current = held;
        if (current != null && !(current instanceof LiveInputTrack)) {
            // At the head rather than the tail, so it is next once the share ends.
            AudioTrack resume = current.makeClone();
            // The position carries over only for seekable tracks; others resume from the start.
            if (current.isSeekable()) resume.setPosition(current.getPosition());
            // add returns the new entry, and its id is used to move it to the front.
            queue.move(queue.add(resume).id(), 0);
        }
        clearSuspension();
        player.setPaused(false);
        player.startTrack(share, false);
        syncMetadata();
        persistToReceiver();
    }

    /** Starts a clone of the current track, at its current position where it can seek. */
    public void replayCurrent() {
        AudioTrack current = player.getPlayingTrack();
        if (current == null || current instanceof LiveInputTrack) {
            syncMetadata();
            return;
        }
        AudioTrack again = current.makeClone();
        if (current.isSeekable()) again.setPosition(current.getPosition());
        player.startTrack(again, false);
        syncMetadata();
    }

    /** The same, with the picture told to carry its place across the replay. */
    private void replayKeepingPicturePlace() {
        // The picture is told which track to carry across the replay. The finally block clears it
        // even if the replay throws.
        if (videoRelay != null) videoRelay.carryPlace(player.getPlayingTrack());
        try {
            replayCurrent();
        } finally {
            if (videoRelay != null) videoRelay.carryPlace(null);
        }
    }

    public void clearQueue() {
        queue.clear();
        syncMetadata();
        persistToReceiver();
    }

    /** Moves a queued entry to {@code targetIndex}. @return false when {@code entryId} is not queued. */
    public boolean moveEntry(long entryId, int targetIndex) {
        if (!queue.move(entryId, targetIndex)) return false;
        syncMetadata();
        persistToReceiver();
        return true;
    }

    /** Removes a queued entry by id. @return false when {@code entryId} is not queued. */
    public boolean removeEntry(long entryId) {
        if (!queue.remove(entryId)) return false;
        syncMetadata();
        persistToReceiver();
        return true;
    }

    /** Plays the queued entry with {@code entryId} immediately. @return false when
     * {@code entryId} is not queued. */
    public boolean playNow(long entryId) {
        TrackQueue.Entry target = queue.take(entryId);
        if (target == null) return false;
        // Under loop-all the interrupted track may be requeued, as QueueLoopPolicy allows for
        // PLAY_NOW, before the chosen entry starts.
        requeueCurrent(player.getPlayingTrack(), QueueLoopPolicy.Transition.PLAY_NOW);
        clearSuspension();
        player.setPaused(false);
        player.startTrack(target.track(), false);
        syncMetadata();
        persistToReceiver();
        return true;
    }

    /** Seeks the playing track to {@code position} ms (no-op when
     * nothing is playing or the stream is not seekable). */
    public void seek(long position) {
        AudioTrack track = player.getPlayingTrack();
        if (track == null || !track.isSeekable()) return;
        // The relay is told before the position changes.
        if (videoRelay != null) videoRelay.seeking(track);
        track.setPosition(position);
        // The requested position is recorded so reportedPosition maps raw positions through it.
        seekTracker.requested(position);
        syncMetadata();
    }

    /**
     * Moves on from a still image to the next queued track, unless the queue is empty,
     * the single track is looping, or the player is paused.
     */
    public void advanceStill(AudioTrack track) {
        // A call for a track that is no longer playing is ignored, so a late timer cannot advance
        // past something the user already chose.
        if (player.getPlayingTrack() != track || track == null) return;
        if (queue.isEmpty() || loopMode == 1 || player.isPaused()) return;
        LOGGER.debug("Soundstage: receiver {} moves on from an image after {} s, to the next in its queue",
                pos.toShortString(), SoundstageConfig.imageDisplaySeconds());
        requeueCurrent(track, QueueLoopPolicy.Transition.FINISHED);
        // The flag is set only while nextTrack runs, so the end and start events it causes are
        // logged at debug level as an image change. The finally block resets it even if nextTrack
        // throws.
        movingOnFromImage = true;
        try {
            nextTrack();
        } finally {
            movingOnFromImage = false;
        }
        persistToReceiver();
    }

    /** Set while {@link #advanceStill} starts the next track. */
    private boolean movingOnFromImage;

    /** Whether this is a still image being replaced by {@link #advanceStill}. */
    private boolean imageChange(AudioTrack track) {
        return movingOnFromImage && track instanceof VideoCapableTrack v && v.isStill();
    }

    /**
     * Chooses which audio this receiver plays for the current track, and remembers it.
     * @return true once the choice is recorded; false when it is not one on offer.
     */
    public boolean chooseAudio(String choice) {
        AudioTrack track = player.getPlayingTrack();
        AudioChoice.Offer offer = audioOffer(track);
        if (!AudioChoice.accepts(offer, choice)) return false;

        String memoryKey = track.getIdentifier();

        // "default" forgets the chosen language; a language choice is kept for the
        // receiver; any other choice is remembered for this track.
        if (choice.equals("default")) {
            // Storing "auto" makes trackChoice return null, so an earlier per-track choice no
            // longer overrides the receiver's language.
            receiver.setAudioLanguage(null);
            receiver.audioChoices().put(memoryKey, "auto");
        } else if (choice.startsWith("lang:")) {
            receiver.setAudioLanguage(choice.substring("lang:".length()));
            receiver.audioChoices().put(memoryKey, "auto");
        } else {
            receiver.audioChoices().put(memoryKey, choice);
        }

        // The track says whether the new audio needs a replay, a seek, or nothing.
        var retake = track instanceof VideoCapableTrack v ? v.applyAudio()
                : VideoCapableTrack.PictureRetake.NONE;
        // REPLAY restarts a clone in place. SEEK reseeks to the track's own position, only when it
        // can seek. Otherwise only the metadata is refreshed.
        if (retake == VideoCapableTrack.PictureRetake.REPLAY) {
            LOGGER.info("Soundstage: receiver {} plays its track again from where it is, in the audio chosen",
                    pos.toShortString());
            replayKeepingPicturePlace();
            return true;
        }
        if (retake == VideoCapableTrack.PictureRetake.SEEK && track.isSeekable()) {
            LOGGER.info("Soundstage: receiver {} starts its copy again in the audio chosen", pos.toShortString());
            seek(track.getPosition());
            return true;
        }
        syncMetadata();
        return true;
    }

    /**
     * Restarts the current track from where it is, by replaying it or seeking to its own position.
     *
     * @param surround whether linked speakers need the restart
     * @param picture  how the picture needs the track restarted
     */
    public void retake(boolean surround, VideoCapableTrack.PictureRetake picture) {
        AudioTrack track = player.getPlayingTrack();
        if (track == null) return;
        if (picture == VideoCapableTrack.PictureRetake.REPLAY) {
            LOGGER.info("Soundstage: receiver {} plays its track again from where it is, for its picture",
                    pos.toShortString());
            replayKeepingPicturePlace();
            return;
        }
        if (!track.isSeekable()) return;
        boolean display = picture == VideoCapableTrack.PictureRetake.SEEK;
        LOGGER.info("Soundstage: receiver {} starts its copy again for {}",
                pos.toShortString(),
                display && surround ? "its picture and speakers linked part-way"
                        : display ? "its picture" : "speakers linked part-way");
        seek(track.getPosition());
    }

    /** The position reported to clients, mapped through the seek tracker. */
    private long reportedPosition(AudioTrack track) {
        // A track that has not reported a position yet keeps showing the last one
        // instead of 0:00.
        long raw = track.getPosition();
        // A raw 0 on a track with a positive duration, after a positive position was already
        // shown, returns that earlier value unchanged and does not update it or pass through the
        // seek tracker.
        if (raw == 0L && lastReportedPosition > 0L && track.getDuration() > 0) return lastReportedPosition;
        lastReportedPosition = seekTracker.reportedPosition(raw);
        return lastReportedPosition;
    }

    public void stop() {
        queue.clear();
        // stopTrack ends the current track. The unpause that follows keeps a later queue call from
        // starting paused.
        player.stopTrack();
        // A stopped player is idle, not paused.
        player.setPaused(false);
        // A stop clears the reclaim and held-stream state too, so clients go blank instead of
        // showing the old track.
        reclaimed = false;
        reclaimedTrack = null;
        heldStream = null;
        if (videoRelay != null) videoRelay.endPicture();
        syncMetadata();
    }

    /**
     * Brings the receiver out of a pause: a held live stream is redialled, a playing
     * live track is restarted from a clone, and with nothing playing the queue starts
     * only when {@code mayStartQueue} is set.
     */
    public void resume(boolean mayStartQueue) {
        AudioTrack held = takeHeldStream();
        AudioTrack current = player.getPlayingTrack();
        player.setPaused(false);
        // A held stream takes priority over both the current track and the queue. It was already
        // cloned when it ended.
        if (held != null) {
            player.startTrack(held, false);
        } else if (current != null && isLive(current)) {
            // A live track is restarted from a fresh clone rather than just unpaused.
            player.startTrack(current.makeClone(), false);
        } else if (current == null && mayStartQueue && !queue.isEmpty()) {
            nextTrack();
        }
        syncMetadata();
    }

    /** A track with no known duration or that cannot seek. */
    private static boolean isLive(AudioTrack track) {
        return !TrackDuration.isKnown(track.getDuration()) || !track.isSeekable();
    }

    public List<QueueEntry> getQueue() {
        List<QueueEntry> out = new ArrayList<>();
        for (TrackQueue.Entry e : queue.snapshot()) out.add(new QueueEntry(e));
        return out;
    }

    @Override
    public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
        // Events for a scheduler that was replaced or is being torn down are dropped.
        if (!isActiveSession()) return;
        if (imageChange(track)) {
            LOGGER.debug("Receiver at {} moved on from an image: reason={} queue={}",
                    pos, endReason, queue.size());
        } else {
            LOGGER.info("Receiver at {} track ended: reason={} mayStartNext={} loop={} failed={} queue={} position={} paused={}",
                    pos, endReason, endReason.mayStartNext, loopMode, currentTrackFailed, queue.size(),
                    track == null ? -1 : track.getPosition(), player.isPaused());
        }
        // The relay is detached on every end, before any branch returns. CLEANUP is passed so the
        // relay can tell a reclaim from a normal end.
        if (videoRelay != null) videoRelay.detach(track, endReason == AudioTrackEndReason.CLEANUP);
        if (track instanceof LiveInputTrack share) {
            onShareEnded(share, endReason);
            return;
        }
        // The player is cleaning up this receiver's track, not finishing it.
        // Persist a resumable snapshot rather than advancing the queue.
        if (endReason == AudioTrackEndReason.CLEANUP) {
            reclaimed = true;
            persistSnapshot(track);
            return;
        }
        if (endReason.mayStartNext) {
            // A negative position is treated as 0.
            long playedTime = track == null ? 0L : Math.max(0L, track.getPosition());
            // A track whose marker was reached has played its window, whatever its position reads.
            if (track != null && track == windowReachedBy) {
                // Position can read low at the end, for example after a clone or a stream drop, so
                // the marker's identity check lifts playedTime to at least 3000 ms.
                playedTime = Math.max(playedTime, SILENT_FAILURE_MILLIS);
            }
            boolean liveTrack = track != null && !TrackDuration.isKnown(track.getDuration());
            // A track counts as failed before audio when it FINISHED inside the window and was
            // either live or longer than the window, or whenever loading failed. For example, 200
            // ms played of a 240000 ms track is a failure, but a 2000 ms clip that finishes at
            // 2000 ms is not, since its duration does not exceed 3000.
            boolean failedBeforeAudio = (endReason == AudioTrackEndReason.FINISHED && track != null
                    // Tracks shorter than the window may end inside it without failing.
                    && playedTime < SILENT_FAILURE_MILLIS && (liveTrack || track.getDuration() > SILENT_FAILURE_MILLIS))
                    || endReason == AudioTrackEndReason.LOAD_FAILED;
            // A failure already recorded for this track (onTrackException/onTrackStuck)
            // is not recorded twice.
            if (endReason == AudioTrackEndReason.FINISHED && !failedBeforeAudio && !currentTrackFailed) {
                breakers.recordSuccess(source(track));
            } else if (failedBeforeAudio && !currentTrackFailed) {
                recordFailure(source(track), endReason == AudioTrackEndReason.FINISHED
                        ? "Tracks are ending immediately without playing."
                        : "A track failed before it played.");
            }
            boolean failed = currentTrackFailed || failedBeforeAudio;
            // Reaching the window resets the run, and each failed track adds one. With a limit of
            // 3, the third failure in a row pauses the receiver. A short track that did not fail
            // leaves the count where it was.
            if (playedTime >= SILENT_FAILURE_MILLIS) failedInARow.set(0);
            else if (failed && failedInARow.incrementAndGet() >= IN_A_ROW_LIMIT) {
                // The flag is cleared before pausing, so the track started when Play is pressed
                // begins without an old failure.
                currentTrackFailed = false;
                stopAfterFailedRun();
                persistToReceiver();
                return;
            }
            // A live stream that ended after playing is dialled again rather than left silent;
            // while paused, a clone is held for resume instead.
            if (track != null && StreamRedial.shouldRedial(liveTrack, playedTime, SILENT_FAILURE_MILLIS)) {
                currentTrackFailed = false;
                if (player.isPaused()) {
                    heldStream = track.makeClone();
                    persistSnapshot(track);
                    LOGGER.info("Receiver at {} holding live stream for resume after {} ms (reason={})", pos, playedTime, endReason);
                } else {
                    LOGGER.info("Receiver at {} reconnecting live stream after {} ms of playback (reason={})", pos, playedTime, endReason);
                    player.startTrack(track.makeClone(), false);
                    player.setPaused(false);
                }
                syncMetadata();
                persistToReceiver();
                return;
            }
            currentTrackFailed = false;
            // Single-track repeat replays a fresh clone only after a good play. A failed track
            // under repeat moves on to the next entry and is not requeued.
            if (loopMode == 1 && !failed) {
                player.startTrack(track.makeClone(), false);
            } else if (loopMode == 1) {
                if (level != null) {
                    AudioManager.get().broadcastMessage(pos, level, this,
                            Component.literal(
                                            "Skipping a track that will not play; repeat is still on.")
                                    .withStyle(ChatFormatting.YELLOW));
                }
                nextTrack();
            } else {
                if (failed && level != null) {
                    AudioManager.get().broadcastMessage(pos, level, this,
                            Component.literal(
                                            "Skipped a track that failed to play.")
                                    .withStyle(ChatFormatting.YELLOW));
                }
                requeueCurrent(track, failed ? QueueLoopPolicy.Transition.FAILED : QueueLoopPolicy.Transition.FINISHED);
                nextTrack();
            }
        } else {
            // Ends that may not start the next track, such as a replace or a stop, leave the queue
            // to whoever caused them and only refresh clients.
            syncMetadata();
        }
        persistToReceiver();
    }

    /**
     * Ends the live share's session: as paused on cleanup, or as moved on when the
     * player is no longer playing a track of the same session. Then advances the queue
     * when the end reason allows it.
     */
    private void onShareEnded(LiveInputTrack share, AudioTrackEndReason endReason) {
        currentTrackFailed = false;
        // A cleanup pauses the share's session. Any other end finishes it, unless the player
        // already plays a track of the same session.
        if (endReason == AudioTrackEndReason.CLEANUP) {
            share.session().end(LiveInputSession.End.PAUSED);
        } else if (!(player.getPlayingTrack() instanceof LiveInputTrack now)
                || now.session() != share.session()) {
            share.session().end(LiveInputSession.End.RECEIVER_MOVED_ON);
        }
        if (endReason.mayStartNext) {
            nextTrack();
        } else {
            syncMetadata();
        }
        persistToReceiver();
    }

    @Override
    public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
        if (!isActiveSession()) return;
        String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
        // A track that is no longer playing only updates the last failure note.
        if (track != player.getPlayingTrack()) {
            lastFailureSource = source(track);
            lastFailureDetail = "Playback failed: " + detail;
            return;
        }
        // Live input errors are not counted against a source.
        if (track instanceof LiveInputTrack) return;
        // The flag tells onTrackEnd that this track failed, so it counts toward the run and is not
        // recorded again.
        currentTrackFailed = true;
        recordFailure(source(track), "Playback failed: " + detail);
        syncMetadata();
    }

    @Override
    public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
        if (!isActiveSession()) return;
        // See onTrackException: live input is not counted against a source.
        if (track instanceof LiveInputTrack) return;
        currentTrackFailed = true;
        recordFailure(source(track), "A track stopped responding and was skipped.");
        syncMetadata();
    }

    /** Records a load failure against the URL's source; a FAULT suspends the source at once. */
    public void onLoadFailed(String url, FriendlyException exception) {
        String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
        String source = sourceKeyFor(url);
        // A FAULT suspends the source immediately. Other severities only add to its failure count.
        if (exception.severity == FriendlyException.Severity.FAULT) trip(source, "Loading failed: " + detail);
        else recordFailure(source, "Loading failed: " + detail);
    }

    private static String sourceKeyFor(String url) {
        return SourceKey.forUrl(url);
    }

    /** A clean load is recorded as a success for its source. */
    public void onLoadSucceeded(String url) {
        breakers.recordSuccess(SourceKey.forUrl(url));
    }

    private void recordFailure(String source, String detail) {
        lastFailureSource = source;
        lastFailureDetail = detail;
        // recordFailure returns true when this failure trips the breaker, so the trip is logged
        // once.
        if (breakers.recordFailure(source, detail, false, System.currentTimeMillis())) onTripped(source, detail);
    }

    private void trip(String source, String detail) {
        lastFailureSource = source;
        lastFailureDetail = detail;
        breakers.recordFailure(source, detail, true, System.currentTimeMillis());
        onTripped(source, detail);
    }

    private void onTripped(String source, String detail) {
        LOGGER.warn("Receiver at {} suspended automatic {} loads after failures: {}", pos, source, detail);
    }

    private static final int IN_A_ROW_LIMIT = 3;

    /**
     * Pauses the receiver after {@link #IN_A_ROW_LIMIT} failed tracks in a row, keeping
     * the queue, and tells nearby players why.
     */
    private void stopAfterFailedRun() {
        // The run starts over, so pressing Play gets three fresh attempts.
        failedInARow.set(0);
        // The receiver is paused rather than stopped, so the track and queue stay in place.
        player.setPaused(true);
        String detail = lastFailureDetail;
        LOGGER.warn("Receiver at {} stopped after {} tracks in a row failed to play; the last: {}",
                pos, IN_A_ROW_LIMIT, detail);
        if (level != null) {
            AudioManager.get().broadcastMessage(pos, level, this,
                    Component.literal("Playback stopped: " + IN_A_ROW_LIMIT
                                    + " tracks in a row would not play. "
                                    + LoadFailureMessage.forPlayer(lastFailureSource, detail)
                                    + " Queue kept; press Play to try again.")
                            .withStyle(ChatFormatting.RED));
        }
        syncMetadata();
    }

    /** Whether loading from a source is suspended right now. */
    public boolean isLoadingSuspended(String source) {
        return breakers.isSuspended(source, System.currentTimeMillis());
    }

    /** The same, for the source of a URL. */
    public boolean isLoadingSuspendedForUrl(String url) {
        return isLoadingSuspended(sourceKeyFor(url));
    }

    /** The message explaining why loading from this URL's source is suspended. */
    public String loadingSuspendedReason(String url) {
        String source = sourceKeyFor(url);
        return LoadFailureMessage.suspended(source, breakers.reason(source),
                breakers.remainingSeconds(source, System.currentTimeMillis()));
    }

    /** Clears every source's suspension and the failed-in-a-row count. */
    public void clearSuspension() {
        breakers.clearAll();
        failedInARow.set(0);
    }

    public int queueSize() {
        return queue.size();
    }

    @Override
    public void onTrackStart(AudioPlayer player, AudioTrack track) {
        if (!isActiveSession()) return;
        // Sound choices are attached before the relay so the track can resolve its audio when the
        // picture attaches.
        if (track instanceof VideoCapableTrack v) v.setSoundChoices(soundChoices);
        if (videoRelay != null) videoRelay.attach(track, artworkFor(track.getInfo()));
        // Marks the track once it has played past the failure window.
        track.addMarker(new TrackMarker(SILENT_FAILURE_MILLIS, state -> {
            if (state == TrackMarkerHandler.MarkerState.REACHED
                    || state == TrackMarkerHandler.MarkerState.BYPASSED
                    || state == TrackMarkerHandler.MarkerState.LATE) {
                windowReachedBy = track;
            }
        }));
        // A started track ends any reclaim display and any held stream, and starts with no failure
        // recorded.
        reclaimed = false;
        reclaimedTrack = null;
        heldStream = null;
        currentTrackFailed = false;
        if (imageChange(track)) {
            LOGGER.debug("Receiver at {} shows the next image: {}", pos, track.getInfo().title);
        } else {
            LOGGER.info("Receiver at {} track started: {} (seekable={}, pendingSeek={})",
                    pos, track.getInfo().title, track.isSeekable(), pendingSeek);
        }
        // The tracker and the last reported position belong to the previous track and start fresh.
        seekTracker.clear();
        lastReportedPosition = 0;
        // The pending seek is dropped if the new track cannot seek, and reset to -1 either way, so
        // it never carries to a later track.
        if (pendingSeek >= 0) {
            if (track.isSeekable()) {
                track.setPosition(pendingSeek);
                seekTracker.requested(pendingSeek);
            }
            pendingSeek = -1;
        }
        syncMetadata();
        persistToReceiver();
        announceIfChanged(track);
    }

    /** Fires "Now Playing" only when the track identifier differs from the last
     * announcement, and not while the player is paused. */
    private void announceIfChanged(AudioTrack track) {
        if (track == null || player.isPaused()) return;
        String identifier = track.getIdentifier();
        // A null identifier never matches, so such tracks are always announced, and the next track
        // is then compared against null.
        if (identifier != null && identifier.equals(lastAnnouncedIdentifier)) return;
        boolean still = track instanceof VideoCapableTrack v && v.isStill();
        // The identifier is still recorded for a suppressed still, so a later repeat of it is not
        // announced either.
        boolean consecutiveStill = still && lastAnnouncedStill;
        lastAnnouncedIdentifier = identifier;
        lastAnnouncedStill = still;
        // A still image following another still image is not announced.
        if (!consecutiveStill) broadcastNowPlaying(track);
    }

    private void broadcastNowPlaying(AudioTrack track) {
        if (level == null || track == null) return;
        AudioTrackInfo info = track.getInfo();
        NowPlayingS2CPacket packet = new NowPlayingS2CPacket(
                pos,
                info.title == null ? "" : info.title,
                info.author == null ? "" : info.author,
                artworkFor(info));
        // Only players near this speaker receive it.
        AudioManager.get().broadcastToNearby(pos, level, this,
                player -> Network.sendToPlayer(player, packet));
    }

    /** The thumbnail a track displays: derived for YouTube tracks, otherwise the
     *  stored artwork, empty when there is none.
     */
    private static String artworkFor(AudioTrackInfo info) {
        String derived = YoutubeThumbnail.forTrack(info.identifier, info.uri);
        // A YouTube thumbnail, when one is derived, takes precedence over the stored artwork.
        if (!derived.isEmpty()) return derived;
        return info.artworkUrl == null ? "" : info.artworkUrl;
    }

    /** Takes the held live stream, if any, clearing it. */
    public AudioTrack takeHeldStream() {
        AudioTrack held = heldStream;
        heldStream = null;
        return held;
    }

    /** Marks the receiver as being dismantled, so later events are ignored. */
    public void beginTeardown() {
        tearingDown = true;
    }

    /** Whether this scheduler is still the registered session for its receiver and is not being torn down. */
    private boolean isActiveSession() {
        // Without a level the scheduler is never active, and every event and sync is skipped.
        return !tearingDown && level != null && AudioManager.get().isRegisteredSession(level, pos, this);
    }

    /**
     * Saves what was playing so the receiver can resume it. The display fields are kept
     * here; the encoded track and position are written to the block entity on the server thread.
     */
    private void persistSnapshot(AudioTrack track) {
        if (track == null || level == null) {
            LOGGER.warn("Receiver at {} was reclaimed but could not be snapshotted (track={}, level={}).",
                    pos, track != null, level != null);
            return;
        }
        // The encoding and position are taken now, on the calling thread, and written later on the
        // server thread. The display fields are stored at once so metadata can show them straight
        // away.
        String encoded = AudioManager.get().encodeTrack(track);
        long position = track.getPosition();
        reclaimedTrack = new ReclaimedTrack(track.getInfo().title, track.getInfo().author,
                artworkFor(track.getInfo()), position, TrackDuration.reported(track.getDuration()));
        level.getServer().execute(() -> {
            // The session may have been replaced or torn down before this task runs, so both
            // checks are repeated inside it.
            if (!isActiveSession()) return;
            if (!AudioManager.get().isCurrentSession(level, pos, this)) return;
            var be = WorldAccess.blockEntityIfLoaded(level, pos);
            if (be instanceof IAudioReceiver cbe) {
                cbe.setCurrentTrackData(encoded);
                cbe.setCurrentTrackPosition(position);
                LOGGER.info("Receiver at {} reclaimed while idle; snapshotted at {}ms for revival.", pos, position);
            } else {
                LOGGER.warn("Receiver at {} was reclaimed but its block entity is gone; nothing saved.", pos);
            }
        });
    }

    public boolean isReclaimed() {
        return reclaimed;
    }

    private void onServerThread(Runnable task) {
        level.getServer().execute(task);
    }

    public void persistToReceiver() {
        onServerThread(this::persistToReceiverNow);
    }

    private void persistToReceiverNow() {
        if (!isActiveSession()) return;
        if (!AudioManager.get().isCurrentSession(level, pos, this)) return;
        var be = WorldAccess.blockEntityIfLoaded(level, pos);
        if (!(be instanceof IAudioReceiver cbe)) return;

        AudioTrack current = player.getPlayingTrack();
        // A live share cannot be resumed from saved data, so an empty track is stored.
        if (current instanceof LiveInputTrack) {
            // A live share has nothing to save.
            cbe.setCurrentTrackData("");
            cbe.setCurrentTrackPosition(0);
        } else if (current != null) {
            cbe.setCurrentTrackData(AudioManager.get().encodeTrack(current));
            cbe.setCurrentTrackPosition(current.getPosition());
        } else if (!reclaimed && heldStream == null) {
            // Nothing is playing, it was not a reclaim and no stream is held: nothing to resume.
            // A reclaim or a held stream keeps the snapshot it saved.
            cbe.setCurrentTrackData("");
            cbe.setCurrentTrackPosition(0);
        }

        List<String> dataList = new ArrayList<>();
        for (QueueEntry entry : getQueue()) {
            // Entries with an empty encoding are left out of the saved queue.
            if (!entry.encoded().isEmpty()) dataList.add(entry.encoded());
        }
        cbe.setQueueData(dataList);
        cbe.setLoopMode(loopMode);
        cbe.setShuffle(shuffle);
        cbe.setPlaying(isActivelyPlaying());
    }

    /** True when there is a playing track and the receiver isn't paused. */
    public boolean isActivelyPlaying() {
        return player.getPlayingTrack() != null && !player.isPaused();
    }

    public void syncMetadata() {
        onServerThread(this::syncMetadataNow);
    }

    private void syncMetadataNow() {
        if (!isActiveSession()) return;
        if (!AudioManager.get().isCurrentSession(level, pos, this)) return;
        AudioTrack track = player.getPlayingTrack();
        String title = "", artist = "", thumb = "";
        boolean isPlaying = isActivelyPlaying();
        List<String> queueTitles = new ArrayList<>();
        List<Long> queueIds = new ArrayList<>();
        for (QueueEntry entry : getQueue()) {
            queueTitles.add(entry.track().getInfo().title);
            queueIds.add(entry.id());
        }
        long posMs = 0;
        long durMs = 0;
        if (track != null) {
            title = track.getInfo().title;
            artist = track.getInfo().author;
            posMs = reportedPosition(track);
            durMs = TrackDuration.reported(track.getDuration());
            thumb = artworkFor(track.getInfo());
        } else {
            // After a reclaim there is no track, but the receiver still shows what it held.
            ReclaimedTrack held = reclaimedTrack;
            if (held != null) {
                title = held.title;
                artist = held.artist;
                thumb = held.thumbnail;
                posMs = held.position;
                durMs = held.duration;
            }
        }
        var be = WorldAccess.blockEntityIfLoaded(level, pos);
        // No packet is sent while the block entity is not loaded.
        if (!(be instanceof IAudioReceiver cbe)) return;
        boolean isLocked = cbe.isLocked();
        boolean pictureOn = cbe.isPictureEnabled();
        boolean levelling = cbe.isLevelling();
        int volume = cbe.getVolume();
        // The media folder is a server option the client cannot otherwise see.
        boolean mediaFolderOn = SoundstageConfig.enableMediaFolder();
        // The offer is null when nothing plays.
        AudioChoice.Offer audio = audioOffer(track);
        SpeakerMetadataS2CPacket packet = new SpeakerMetadataS2CPacket(
                pos, title, artist, thumb, isPlaying, volume,
                queueTitles, queueIds,
                loopMode, shuffle, isLocked,
                posMs, durMs, mediaFolderOn, pictureOn, levelling, audio);
        NetworkHandler.sendMetadataToTracking(level, pos, packet);
    }

    /** A view of one queued entry. */
    public static final class QueueEntry {
        private final TrackQueue.Entry delegate;

        QueueEntry(TrackQueue.Entry delegate) { this.delegate = delegate; }

        public long id() { return delegate.id(); }
        public AudioTrack track() { return delegate.track(); }
        public String encoded() { return delegate.encoded(); }
    }

    /** What a reclaimed receiver was holding, kept so the metadata neither goes blank
     * nor forgets how far it had played. */
    private record ReclaimedTrack(String title, String artist, String thumbnail, long position, long duration) {}
}
