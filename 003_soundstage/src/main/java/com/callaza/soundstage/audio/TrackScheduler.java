package com.callaza.soundstage.audio;

import com.callaza.soundstage.RigStaging;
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

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackScheduler extends AudioEventAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    @Getter
    private final AudioPlayer player;
    /**
     * Queue entries keep their encoded form from AudioManager, so they can be persisted without
     * encoding again.
     */
    private final TrackQueue queue = new TrackQueue(t -> AudioManager.get().encodeTrack(t));

    private final class_2338 pos;
    private final class_3218 level;
    private final IAudioReceiver receiver;
    @Nullable
    private final VideoRelay videoRelay;

    private int loopMode = 0; // 0=None, 1=Speaker (single track repeats), 2=Queue
    private volatile boolean currentTrackFailed = false; // Track whether the most recent track failed to play
    private boolean shuffle = false;

    /** Pending seek position to apply when the next track starts (-1 = none). */
    private long pendingSeek = -1;
    /** Identifier of the track whose start was last announced, so possible restarts of the same track are not announced again. */
    private volatile String lastAnnouncedIdentifier;

    /**
     * Per-source breakers: a source that keeps failing stops retrying without blocking the rest.
     */
    private final FailureBreakers breakers = new FailureBreakers();
    /**
     * The count of consecutive tracks that failed without reaching the 3000 ms window. The third
     * one pauses the receiver.
     */
    private final AtomicInteger failedInARow = new AtomicInteger();
    /** Failure detail for status display and the stop message. */
    private volatile String lastFailureDetail = "";
    /** The source key of the newest failure; the player message classifies its detail under it. */
    private volatile String lastFailureSource = "unknown";

    /** Playback shorter than this counts as a silent failure. */
    private static final long SILENT_FAILURE_MILLIS = 3000L;
    /** The current track that reached the skip checkpoint; latched so seeks cannot refute it. */
    private volatile AudioTrack windowReachedBy;

    /** Position accounting across seeks. */
    private final SeekTracker seekTracker = new SeekTracker();

    /** Last position this scheduler reported. */
    private long lastReportedPosition = 0;

    /** Set at unregistration: everything below must go quiet. */
    private volatile boolean tearingDown = false;

    /**
     * A live stream held while paused instead of being re-dialled; the resume that follows dials it.
     */
    private volatile AudioTrack heldStream;

    /** How many held live streams a resume has re-dialled. */
    private final AtomicInteger heldStreamsDialled = new AtomicInteger();

    /**
     * Set when this scheduler's session is reclaimed (see {@link #onTrackEnd}), so the receiver
     * keeps the snapshot it was reclaimed with.
     */
    private volatile boolean reclaimed = false;

    /** Display metadata captured at reclaim, read after {@link #reclaimed} is set. */
    private volatile ReclaimedTrack reclaimedTrack = null;

    /**
     * Display data kept in memory after a reclaim, so metadata still shows a title while no track
     * is playing.
     */
    private record ReclaimedTrack(String title, String artist, String thumbnail, long position, long duration) {}

    /**
     * @param videoRelay the picture sink for video shares, or {@code null} for receivers without one
     */
    public TrackScheduler(AudioPlayer player, class_2338 pos, class_3218 level, IAudioReceiver receiver, @Nullable VideoRelay videoRelay) {
        this.player = player;
        this.pos = pos;
        this.level = level;
        this.receiver = receiver;
        this.videoRelay = videoRelay;
    }
    
    /**
     * The picture sink, or {@code null}.
     */
    @Nullable
    public VideoRelay videoRelay() {
        return videoRelay;
    }

    /**
     * Whether {@code candidate} is the very receiver this scheduler was built for, by
     * reference.
     */
    boolean ownsReceiver(IAudioReceiver candidate) {
        // A scheduler built with a null receiver never owns any candidate.
        return receiver != null && receiver == candidate;
    }

    /**
     * A null track maps to "unknown", so failures with no track share one breaker key.
     */
    private static String sourceOf(AudioTrack track) {
        return track == null ? "unknown" : SourceKey.forUrl(track.getInfo().uri);
    }
    
    public int getLoopMode() { return loopMode; }
    
    public void setLoopMode(int mode) { 
        this.loopMode = mode; 
    }

    public boolean isShuffle() { return shuffle; }

    public void setShuffle(boolean shuffle) { this.shuffle = shuffle; }
    
    public void setPendingSeek(long position) { this.pendingSeek = position; 
        // Only a positive position is recorded now. onTrackStart clears the tracker and records
        // the pending seek again when it applies it.
        if (position > 0) seekTracker.requested(position);
    }
    
	public void queue(AudioTrack track, boolean unpause) {
    	if (!isActiveSession()) return;
		// Lavaplayer's player.startTrack() returns false when already playing; only
		// update the control-plane queue then. When idle it actually starts the track
		// on the playback thread, and onTrackStart is what broadcasts now-playing
		// once it has. Optionally also de-pause.
		if (unpause && player.getPlayingTrack() == null) {
			player.setPaused(false);
		}
		// With noInterrupt set, startTrack refuses when a track is already playing and returns
		// false. Only then does the track go into the queue.
		if (!player.startTrack(track, true)) queue.add(track);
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
        // Unpausing only when something follows. With nothing queued, startTrack(null, false)
        // stops the current track and leaves the player empty.
        if(next != null) player.setPaused(false);
        // No `isActiveSession()` guard here: the session check lives inside
        // `onTrackStart`, which runs on every successful start.
        player.startTrack(next == null ? null : next.track(), false);
        syncMetadata();
    }
    
    /**
     * Skip the current track. Unlike {@link #nextTrack()} (used when a track
     * naturally ends), an explicit skip has user intent: with repeat-queue
     * on the current track is sent to the back of the queue before advancing,
     * so it keeps looping.
     */
    public void skipTrack() {
        AudioTrack current = player.getPlayingTrack();
        // A held stream is a skip target like any track; taking it also drops the hold.
        AudioTrack held = takeHeldStream();
        // With nothing playing, the held stream stands in as the current track. That way
        // repeat-one and requeueing still see what the user was listening to.
        if (current == null) current = held;

        // Repeat-this (loopMode == 1) must survive a skip landing on empty ground: with nothing
        // queued there is no "next", so replay the current track rather than leave dead air.
        if (loopMode == 1 && current != null && queue.isEmpty() && !(current instanceof LiveInputTrack)
            && !RigStaging.fault("skip-no-redial")) {
            player.startTrack(current.makeClone(), false);
            player.setPaused(false);
            syncMetadata();
            return;
        }

        if (!RigStaging.fault("skip-not-requeued")) requeueCurrent(current, QueueLoopPolicy.Transition.SKIPPED);
        nextTrack();
    }

    /**
     * Requeue the interrupted track as a clone when the loop policy allows it. Shares are
     * never requeued.
     */
    private void requeueCurrent(AudioTrack track, QueueLoopPolicy.Transition transition) {
        // && binds tighter than ||, so this reads as: null, or a LiveInputTrack (unless the rig
        // switch is set).
        if (track == null || track instanceof LiveInputTrack && !RigStaging.fault("share-requeued")) return;
        if (QueueLoopPolicy.shouldRequeue(loopMode == 2, transition)) queue.add(track.makeClone());
    }

    /**
     * Start a live share now. The track it interrupts goes to the front of the queue,
     * at its current position where it can seek.
     */
    public void startLiveShare(LiveInputTrack share) {
        AudioTrack current = player.getPlayingTrack();
        AudioTrack held = takeHeldStream();
        if (current == null) current = held;
        if (current != null && !(current instanceof LiveInputTrack) && !RigStaging.fault("interrupted-dropped")) {
            // A clone starts at zero, so the position is copied over, but only for seekable
            // tracks. Adding and then moving to index 0 puts the interrupted track first in line.
            AudioTrack resume = current.makeClone();
            if (current.isSeekable()) resume.setPosition(current.getPosition());
            queue.move(queue.add(resume).id(), 0);
        }
        // Starting a share on purpose lifts every breaker suspension and resets the failure run.
        clearSuspension();
        player.setPaused(false);
        player.startTrack(share, false);
        syncMetadata();
        persistToReceiver();
    }
    
    public void replayCurrent() {
        AudioTrack current = player.getPlayingTrack();
        if(current != null && !(current instanceof LiveInputTrack)) {
            AudioTrack again = current.makeClone();
            // The clone starts at zero; carry the position over.
            if (current.isSeekable()) again.setPosition(current.getPosition());
            player.startTrack(again, false);
            syncMetadata();
        } else {
            syncMetadata();
        }
    }
    
    public void clearQueue() {
        queue.clear();
        syncMetadata();
        persistToReceiver();
    }

    /** Move a queue entry to {@code targetIndex} (0-based). @return false if gone. */
    public boolean moveEntry(long entryId, int targetIndex) {
        if (!queue.move(entryId, targetIndex)) return false;
        syncMetadata();
        persistToReceiver();
        return true;
    }

    /** Remove a queue entry by id. @return false if already gone. */
    public boolean removeEntry(long entryId) {
        if (!queue.remove(entryId)) return false;
        syncMetadata();
        persistToReceiver();
        return true;
    }

    /**
     * Play a queue entry immediately, bypassing shuffle. Takes it out, starts
     * the entry in place of the current track, and requeues the interrupted track
     * when repeat-queue is on.
     * @return false if the entry is gone
     */
    public boolean playNow(long entryId) {
        TrackQueue.Entry target = queue.take(entryId);
        if (target == null) return false;
        // An interrupted share has nothing to come back to, even under repeat-queue.
        requeueCurrent(player.getPlayingTrack(), QueueLoopPolicy.Transition.PLAY_NOW);
        clearSuspension();
        player.setPaused(false);
        // No `isActiveSession()` guard: `onTrackStart` checks the session on start.
        player.startTrack(target.track(), false);
        syncMetadata();
        persistToReceiver();
        return true;
    }

    public void seek(long position) {
        AudioTrack track = player.getPlayingTrack();
        if (track != null && track.isSeekable()) {
            if (videoRelay != null) {
                videoRelay.seeking(track);
            }
            track.setPosition(position);
            seekTracker.requested(position);
            syncMetadata();
        }
    }

    /**
     * Re-seek the current track to its present position so speakers linked part-way pick up
     * its surround track.
     */
    public void retakeForSurround() {
        AudioTrack track = player.getPlayingTrack();
        if (track != null && track.isSeekable()) {
            LOGGER.info("Soundstage: receiver {} takes up its film's surround track for speakers linked part-way",
                pos.method_23854());
            seek(track.getPosition());
        }
    }

    /**
     * The position reported to clients, resolved through the {@link SeekTracker}. A track with
     * a known duration that reports 0 after having reported a position keeps the last one.
     */
    private long reportedPosition(AudioTrack track) {
        long actual = track.getPosition();
        // A track with a known length that drops back to 0 after reporting a position keeps the
        // last reported value, so the display does not jump to the start. For example, 42000 was
        // reported and the track now says 0, so 42000 is returned and the stored value stays.
        // onTrackStart resets the stored value to 0, so a newly started track can report 0 again.
        if (actual == 0 && lastReportedPosition > 0 && track.getDuration() > 0) {
            return lastReportedPosition;
        }
        lastReportedPosition = seekTracker.reportedPosition(actual);
        return lastReportedPosition;
    }
    
    public void stop() {
        // Clearing the queue first means nothing can follow the stopped track.
        queue.clear();
        player.stopTrack();
        player.setPaused(false);
        // Dropping the reclaim flag lets the next persist clear the saved track slot.
        reclaimed = false;
        reclaimedTrack = null;
        heldStream = null;
        if (videoRelay != null) {
            videoRelay.endPicture();
        }
        syncMetadata();
    }
    
    public void resume(boolean mayStartQueue) {
        // Rig fault switch: lets the rig exercise a resume that does nothing.
        if (RigStaging.fault("never-resumed")) return;

        AudioTrack held = takeHeldStream();
        AudioTrack current = player.getPlayingTrack();
        player.setPaused(false);
        if (held != null && !RigStaging.fault("resume-drops-held-stream")) {
            heldStreamsDialled.incrementAndGet();
            player.startTrack(held, false);
        } else if (held == null) {
            // A live stream that stays paused falls behind its source, so a fresh clone is dialled
            // instead of unpausing. The queue is started only when nothing is playing and the
            // caller allows it.
            if (current != null && isLive(current)) {
                // A live handle cannot simply be unpaused; dial a fresh clone.
                player.startTrack(current.makeClone(), false);
            } else if (current == null && mayStartQueue && !queue.isEmpty()) {
                nextTrack();
            }
        }
        syncMetadata();
    }

    /** A track is live when its duration is unknown or it cannot seek. */
    private static boolean isLive(AudioTrack track) {
        // A non-seekable track with a known length still counts as live here.
        return !TrackDuration.isKnown(track.getDuration()) || !track.isSeekable();
    }
    
    public List<QueueEntry> getQueue() {
    	List<QueueEntry> out = new ArrayList<>();
        for (TrackQueue.Entry e : queue.snapshot()) out.add(new QueueEntry(e));
    	return out;
    }
   
    @Override
    public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
        if (!isActiveSession()) return;

        LOGGER.info("Receiver at {} track ended: reason={} mayStartNext={} loop={} failed={} queue={} position={} paused={}",
            pos, endReason, endReason.mayStartNext, loopMode, currentTrackFailed, queue.size(),
            track == null ? -1 : track.getPosition(), player.isPaused());

        if (videoRelay != null) {
            videoRelay.detach(track, endReason == AudioTrackEndReason.CLEANUP);
        }

        // A share is not a track: no resume position, no reconnect, no failure threshold,
        // and no repeat of someone else's broadcast.
        if (track instanceof LiveInputTrack && !RigStaging.fault("share-judged-as-track")) {
            onShareEnded((LiveInputTrack) track, endReason);
            return;
        }

        // reclaimed is set before the snapshot and before this early return. Because of that, the
        // final persistToReceiver is skipped, and later persists will not blank the slot the
        // snapshot filled.
        if (endReason == AudioTrackEndReason.CLEANUP) {
            // Idle reclaim, not a teardown: persist the resume snapshot so the receiver can
            // revive later, and mark the session reclaimed so later persistence keeps it.
            reclaimed = true;
            persistSnapshot(track);
            return;
        }

        if (endReason.mayStartNext) {
            // Near-instant end on a finite track is failure even when lavaplayer reports
            // FINISHED; counting it as success would reset the failure counter and the
            // stop after several failed tracks would never be reached.
            long playedTime = track == null ? 0 : Math.max(0, track.getPosition());

            // The skip checkpoint proves playback, so a later seek cannot make a track that
            // played for real look near-instant.
            if (track != null && track == windowReachedBy) playedTime = Math.max(playedTime, SILENT_FAILURE_MILLIS);

            boolean live = track != null && !TrackDuration.isKnown(track.getDuration());
            // Only a FINISHED end counts here, and only when it came before the 3000 ms checkpoint
            // on a track longer than that window or with an unknown length. For example, a
            // 4-minute track finishing at 1200 ms is early. A 2000 ms clip finishing at 1900 ms is
            // not early, because it simply ran out.
            boolean endedEarly = endReason == AudioTrackEndReason.FINISHED
                && track != null && playedTime < SILENT_FAILURE_MILLIS
                && (live || track.getDuration() > SILENT_FAILURE_MILLIS);
            boolean failedBeforeAudio = endedEarly || endReason == AudioTrackEndReason.LOAD_FAILED;

            // When currentTrackFailed is set, onTrackException or onTrackStuck has already
            // recorded this failure. Recording it again would count one bad track twice against
            // the breaker.
            if (failedBeforeAudio && !currentTrackFailed) {
                recordFailure(sourceOf(track), endedEarly
                    ? "Tracks are ending immediately without playing." : "A track failed before it played.");
            } else if (endReason == AudioTrackEndReason.FINISHED && !currentTrackFailed) {
                breakers.recordSuccess(sourceOf(track));
            }
            // A track counts as failed if an exception or stall was reported during it, or if it
            // ended before producing audio.
            boolean failed = currentTrackFailed || failedBeforeAudio;

            // Only 3000 ms or more of real playback breaks a failure run. A short track that did
            // not fail leaves the count as it is. The third failed track in a row pauses playback
            // instead of moving on.
            if (playedTime >= SILENT_FAILURE_MILLIS) {
                failedInARow.set(0);
            } else if (failed && failedInARow.incrementAndGet() >= 3
                && !RigStaging.fault("no-stop")) {
                // Stop without requeueing or advancing; the queue is kept.
                currentTrackFailed = false;
                stopAfterFailedRun();
                persistToReceiver();
                return;
            }

            // A live stream that ended after playing is reconnected with a clone of the same track.
            if (track != null && StreamRedial.shouldRedial(live, playedTime, SILENT_FAILURE_MILLIS)) {
                currentTrackFailed = false;
                // While paused the stream is held for the resume that follows instead of dialled now.
                if (player.isPaused()) {
                    // The held clone is dialled by resume() or taken over by a skip or share.
                    // onTrackStart discards any hold, so whatever starts next wins over it.
                    this.heldStream = track.makeClone();
                    persistSnapshot(track);
                    LOGGER.info("Receiver at {} holding live stream for resume after {} ms (reason={})",
                        pos, playedTime, endReason);
                } else {
                    LOGGER.info("Receiver at {} reconnecting live stream after {} ms of playback (reason={})",
                        pos, playedTime, endReason);
                    player.startTrack(track.makeClone(), false);
                    player.setPaused(false);
                }
                syncMetadata();
                persistToReceiver();
                return;
            }
        
            // Reset the flag for the next track
            currentTrackFailed = false;
        
            // Repeat-one restarts a clone, because a track object that has ended cannot be started
            // again.
            if (loopMode == 1 && !failed) {
                // Repeat one: a failed track is never looped.
                player.startTrack(track.makeClone(), false);
            } else if (loopMode == 1) {
                if (level != null)
                    AudioManager.get().broadcastMessage(pos, level, this, class_2561
                        .method_43470("Skipping a track that will not play; repeat is still on.").method_27692(class_124.field_1054));
                nextTrack();
            } else {
                // Tell players when a failed track is skipped.
                if (failed && level != null)
                    AudioManager.get().broadcastMessage(pos, level, this, class_2561
                        .method_43470("Skipped a track that failed to play.").method_27692(class_124.field_1054));
                if (failed && RigStaging.fault("restore-skip-blocked")) { persistToReceiver(); return; }
                // With repeat-queue on, the finished or failed track goes to the back as a clone
                // before the next one is polled. QueueLoopPolicy decides per transition whether
                // that happens.
                requeueCurrent(track, failed
                    ? QueueLoopPolicy.Transition.FAILED
                    : QueueLoopPolicy.Transition.FINISHED);
                if (!(failed && RigStaging.fault("no-skip"))) nextTrack();
            }
        } else {
            syncMetadata();
        }
        persistToReceiver();
    }

    /**
     * A share stopped. On cleanup its session is paused; if the player no longer plays this
     * share's session, the session ends as moved on.
     */
    private void onShareEnded(LiveInputTrack share, AudioTrackEndReason reason) {
        currentTrackFailed = false;
        if (reason == AudioTrackEndReason.CLEANUP) {
            // CLEANUP pauses the share's session. Any other end closes it, unless the player has
            // already moved to another track from the same session.
            share.session().end(LiveInputSession.End.PAUSED);
        } else if (RigStaging.fault("share-clone-ends") || !(player.getPlayingTrack() instanceof LiveInputTrack now)
                || now.session() != share.session()) {
            share.session().end(LiveInputSession.End.RECEIVER_MOVED_ON);
        }
        // Only ends that allow a next track advance the queue. Others just refresh what clients
        // see.
        if (reason.mayStartNext) nextTrack(); else syncMetadata();
        persistToReceiver();
    }
    
    @Override
    public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
        if (!isActiveSession()) return;
        String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
        // Events can arrive for a track that has already been replaced. Such a report only updates
        // the detail shown to players. It must not mark the current track as failed.
        if (track != player.getPlayingTrack()) {
            // A report from a track already replaced is not recorded as a failure, but its
            // detail is kept.
            lastFailureSource = sourceOf(track);
            lastFailureDetail = "Playback failed: " + detail;
            return;
        }
        // A share's errors never count toward breakers or the failure run.
        if (track instanceof LiveInputTrack) return;
        currentTrackFailed = true;
        recordFailure(sourceOf(track), "Playback failed: " + detail);
        syncMetadata();
    }

    @Override
    public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
        if (isActiveSession() && !(track instanceof LiveInputTrack)) {
            // A stuck track reaches the same breaker and the same stop threshold as one that ends early.
            currentTrackFailed = true;
            recordFailure(sourceOf(track), "A track stopped responding and was skipped.");
            syncMetadata();
        }
    }

    /**
     * Record a load failure from {@link AudioManager} under the key the request was made against.
     *
     * <p>{@code FAULT} severity trips the source's breaker immediately; other failures are
     * counted by the breaker.</p>
     */
    public void onLoadFailed(String url, FriendlyException exception) {
        if (RigStaging.fault("breaker-never-trips")) return;
        String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
        String source = sourceKeyFor(url);
        // A FAULT-severity load error trips the source at once. Other load errors go through the
        // breaker's count.
        if (exception.severity == FriendlyException.Severity.FAULT) trip(source, "Loading failed: " + detail);
        else recordFailure(source, "Loading failed: " + detail);
    }

    /** The key a load under {@code url} is recorded against; one shared key under the rig fault. */
    private static String sourceKeyFor(String url) {
        if (RigStaging.fault("breaker-not-scoped")) return "rig-shared-service";
        return SourceKey.forUrl(url);
    }

    /** A load from {@code url} succeeded: close that source's failure run. */
    public void onLoadSucceeded(String url) {
        breakers.recordSuccess(SourceKey.forUrl(url));
    }

    private void recordFailure(String source, String detail) {
        lastFailureSource = source;
        lastFailureDetail = detail;
        // recordFailure returns true only on the failure that trips the breaker. Only then is
        // onTripped logged.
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

    /**
     * Pause playback after several consecutive tracks failed to play, clear the run so a
     * deliberate resume starts fresh, and tell nearby players. The queue is kept.
     */
    private void stopAfterFailedRun() {
        failedInARow.set(0);
        // This is a pause, not a stop. The current track and the queue stay, so pressing Play can
        // carry on from here.
        player.setPaused(true);

        String detail = lastFailureDetail;
        LOGGER.warn("Receiver at {} stopped after {} tracks in a row failed to play; the last: {}",
            pos, 3, detail);
        if (level != null) {
            AudioManager.get().broadcastMessage(pos, level, this, class_2561
                .method_43470("Playback stopped: 3 tracks in a row would not play. "
                    + LoadFailureMessage.forPlayer(lastFailureSource, detail) + " Queue kept; press Play to try again.")
                .method_27692(class_124.field_1061));
        }
        syncMetadata();
    }
    
    /** Whether automatic loading is suspended for the source key {@code source}. */
    public boolean isLoadingSuspended(String source) {
        return breakers.isSuspended(source, System.currentTimeMillis());
    }

	/** The same verdict for a concrete source URL so adapters need not classify it themselves. */
	public boolean isLoadingSuspendedForUrl(String url) {
		return isLoadingSuspended(sourceKeyFor(url));
	}

    /**
     * The reason shown to a requester whose load of {@code url} is suspended.
     */
    public String loadingSuspendedReason(String url) {
        String source = sourceKeyFor(url);
        return LoadFailureMessage.suspended(source, breakers.reason(source),
            breakers.remainingSeconds(source, System.currentTimeMillis()));
    }

    /** Undoes every suspension at once and resets the failure run. */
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

        // Hand the track and its artwork to the picture sink.
        if (videoRelay != null) {
            videoRelay.attach(track, artworkFor(track.getInfo()));
        }
        // The silent-failure checkpoint after SILENT_FAILURE_MILLIS of playback. It marks `track`
        // itself, so a seek that lands after the window cannot demote it.
        // `LATE` is delivered when the track already sits beyond the window.
        track.addMarker(new TrackMarker(SILENT_FAILURE_MILLIS, state -> {
            if (state == TrackMarkerHandler.MarkerState.REACHED
                || state == TrackMarkerHandler.MarkerState.BYPASSED
                || state == TrackMarkerHandler.MarkerState.LATE) {
                windowReachedBy = track;
            }
        }));
        // A start ends any reclaim, hold or failure flag that belonged to the previous track.
        reclaimed = false;
        reclaimedTrack = null;
        heldStream = null;
        currentTrackFailed = false;
        LOGGER.info("Receiver at {} track started: {} (seekable={}, pendingSeek={})", pos, track.getInfo().title, track.isSeekable(), pendingSeek);
        // The tracker is cleared before the pending seek is recorded. Reversing this order would
        // erase the seek that was just applied.
        seekTracker.clear();
        lastReportedPosition = 0;
        // A pending seek is used once, even when the track cannot seek. It is never carried over
        // to the track after.
        if(pendingSeek >= 0) {
            if(track.isSeekable()) {
                track.setPosition(pendingSeek);
                seekTracker.requested(pendingSeek);
            }
            pendingSeek = -1;
        }

        // Sync and persist on every start, including starts that bypass nextTrack(),
        // so the saved state never lags behind what actually started.
        syncMetadata();
        persistToReceiver();

        announceIfChanged(track);
    }
    
    /**
     * Announce a track's start only when it is not the track already announced: Lavaplayer can restart
     * the same track, which must not re-broadcast "now playing".
     */
    private void announceIfChanged(AudioTrack track) {
        // A start while paused is neither announced nor remembered, so the announcement happens on
        // a later start. A null identifier never matches, so such tracks are announced on every
        // start.
        if (track == null || player.isPaused()) return;
        String identifier = track.getIdentifier();
        if (identifier != null && identifier.equals(lastAnnouncedIdentifier)) return;
        lastAnnouncedIdentifier = identifier;
        broadcastNowPlaying(track);
    }

    private void broadcastNowPlaying(AudioTrack track) {
        if (level == null || track == null) return;
        AudioTrackInfo info = track.getInfo();
        NowPlayingS2CPacket packet = new NowPlayingS2CPacket(
            pos,
            info.title == null ? "" : info.title,
            info.author == null ? "" : info.author,
            artworkFor(info));
        AudioManager.get().broadcastToNearby(
            pos, level, this, player -> Network.sendToPlayer(player, packet));
    }

    private static String artworkFor(AudioTrackInfo info) {
        String derived = YoutubeThumbnail.forTrack(info.identifier, info.uri);
        if (!derived.isEmpty()) return derived;
        return info.artworkUrl == null ? "" : info.artworkUrl;
    }

    // ── Live stream hold / resume ────────────────────────────────────────

    /** Whether a live stream is held (paused) waiting for the resume that will re-dial it. */
    public boolean hasHeldStream() {
        return heldStream != null;
    }

    /** How many held live streams a resume has re-dialled. */
    public int heldStreamsDialled() {
        return heldStreamsDialled.get();
    }

    /**
     * Take the held stream for re-dialling, leaving {@code null} behind.
     */
    public AudioTrack takeHeldStream() {
        AudioTrack held = heldStream;
        heldStream = null;
        return held;
    }

    /**
     * First hook of removal: from here nothing may persist or rebroadcast.
     */
    public void beginTeardown() {
        tearingDown = true;
    }
    
    /**
     * The event-boundary session guard. Lavaplayer events can arrive after the receiver was
     * removed or replaced; a scheduler that is not the registered session must not touch the
     * world.
     */
    private boolean isActiveSession() {
        // tearingDown is checked first, so after beginTeardown no event reaches AudioManager or
        // the world.
        return !tearingDown
            && level != null
            && AudioManager.get().isRegisteredSession(level, pos, this);
    }

    /**
     * Snapshot the reclaimed track for later revival: display metadata in memory, and the
     * encoded track and position on the receiver's block entity (written on the server thread).
     */
    private void persistSnapshot(AudioTrack track) {
        if (track == null || level == null) {
            LOGGER.warn("Receiver at {} was reclaimed but could not be snapshotted (track={}, level={}).",
                pos, track != null, level != null);
            return;
        }
        // The encoding and position are captured now, on the calling thread. The server-thread
        // write below then stores the track as it ended, not whatever is playing by the time the
        // write runs.
        String encoded = AudioManager.get().encodeTrack(track);
        long trackPosition = track.getPosition();

        // Capture display metadata for metadata reads while no track is playing.
        reclaimedTrack = new ReclaimedTrack(
            track.getInfo().title,
            track.getInfo().author,
            artworkFor(track.getInfo()),
            trackPosition,
            TrackDuration.reported(track.getDuration()));

        onServerThread(() -> {
            // The reclaim may have raced a teardown; do not write a snapshot after deregistration.
            if (!isActiveSession() || !AudioManager.get().isCurrentSession(level, pos, this)) return;
            if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof IAudioReceiver blockReceiver) {
                blockReceiver.setCurrentTrackData(encoded);
                blockReceiver.setCurrentTrackPosition(trackPosition);
                LOGGER.info("Receiver at {} reclaimed while idle; snapshotted at {}ms for revival.", pos, trackPosition);
            } else {
                LOGGER.warn("Receiver at {} was reclaimed but its block entity is gone; nothing saved.", pos);
            }
        });
    }

    public boolean isReclaimed() {
        return reclaimed;
    }
    
    // ── Runtime-state persistence ───────────────────────────────────────

    /** Hop onto the server thread. */
    private void onServerThread(Runnable task) {
        level.method_8503().execute(task);
    }

    /** Off-thread-safe wrapper; the write runs on the server thread. */
    public void persistToReceiver() {
        // Callers may be on the playback thread. The write always happens later, on the server
        // thread, and is skipped there if the session is no longer current.
        onServerThread(this::persistToReceiverNow);
    }

    private void persistToReceiverNow() {
        if (!isActiveSession() || !AudioManager.get().isCurrentSession(level, pos, this)) return;
        if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof IAudioReceiver blockReceiver) {
            AudioTrack current = player.getPlayingTrack();
            // A share is stored as an empty slot with position 0, so it is never revived as a
            // track.
            if (current instanceof LiveInputTrack && !RigStaging.fault("share-saved")) {
                blockReceiver.setCurrentTrackData("");
                blockReceiver.setCurrentTrackPosition(0);
            } else if (current != null) {
                blockReceiver.setCurrentTrackData(AudioManager.get().encodeTrack(current));
                blockReceiver.setCurrentTrackPosition(current.getPosition());
            } else if (!reclaimed && heldStream == null) {
                // Only a session that was never reclaimed and holds no live stream may clear the
                // slot: a reclaim or a hold keeps its snapshot even though nothing is playing
                // afterwards.
                blockReceiver.setCurrentTrackData("");
                blockReceiver.setCurrentTrackPosition(0);
            }
            // Persist the queue as encoded snapshots alongside the track,
            // so a mid-track shutdown restores queue + position together.
            List<String> dataList = new ArrayList<>();
            for (QueueEntry entry : getQueue()) {
                // Entries without an encoding are left out of the saved queue, so a restore skips
                // them.
                if (!entry.encoded().isEmpty()) dataList.add(entry.encoded());
            }
            blockReceiver.setQueueData(dataList);
            blockReceiver.setLoopMode(loopMode);
            blockReceiver.setShuffle(shuffle);
            blockReceiver.setPlaying(isActivelyPlaying());
        }
    }

    // ── Metadata sync to client + network ────────────────────────────────

    public boolean isActivelyPlaying() {
        return player.getPlayingTrack() != null && !player.isPaused();
    }

    /**
     * Send this scheduler's playback state to all players tracking the receiver.
     *
     * Off-thread-safe: lavaplayer callbacks fire on its playback thread, so the work
     * hops onto the server thread and runs in syncMetadataNow().
     */
    public void syncMetadata() {
        onServerThread(this::syncMetadataNow);
    }

    private void syncMetadataNow() {
        if (!isActiveSession() || !AudioManager.get().isCurrentSession(level, pos, this)) return;
        AudioTrack track = player.getPlayingTrack();

        String title = "";
        String artist = "";
        String thumbnail = "";
        boolean isPlaying = isActivelyPlaying();

        // Gather queue info for UI
        List<String> queueTitles = new ArrayList<>();
        List<Long> queueIds = new ArrayList<>();
        for(QueueEntry entry : getQueue()) {
             queueTitles.add(entry.track().getInfo().title);
             queueIds.add(entry.id());
        }

        long position = 0;
        long duration = 0;
        if (track != null) {
            title = track.getInfo().title;
            artist = track.getInfo().author;
            // reportedPosition updates lastReportedPosition. It is called only from here, on the
            // server thread.
            position = reportedPosition(track);
            duration = TrackDuration.reported(track.getDuration());
            thumbnail = artworkFor(track.getInfo());
        } else {
            // When nothing is playing, a reclaimed session still shows the track it was reclaimed
            // with.
            ReclaimedTrack held = reclaimedTrack;
            if (held != null) {
                title = held.title();
                artist = held.artist();
                thumbnail = held.thumbnail();
                position = held.position();
                duration = held.duration();
            }
        }
        
        if (WorldAccess.blockEntityIfLoaded(level, pos) instanceof IAudioReceiver blockReceiver) {
            boolean isLocked = blockReceiver.isLocked();
            boolean pictureEnabled = blockReceiver.isPictureEnabled();
            boolean levelling = blockReceiver.isLevelling();
            int volume = blockReceiver.getVolume();
            boolean mediaFolderEnabled = SoundstageConfig.enableMediaFolder();
            
            SpeakerMetadataS2CPacket packet = new SpeakerMetadataS2CPacket(
                    pos, title, artist, thumbnail, isPlaying, volume, queueTitles, queueIds, 
                    loopMode, shuffle, isLocked, position, duration, mediaFolderEnabled, pictureEnabled, levelling);
                
            NetworkHandler.sendMetadataToTracking(level, pos, packet);
        }
    }
    
    
    // Data class for queue
    public static final class QueueEntry {
        /**
         * A read-only view of a queue entry. The id is what moveEntry, removeEntry and playNow
         * take.
         */
        private final TrackQueue.Entry delegate;

        QueueEntry(TrackQueue.Entry delegate) { this.delegate = delegate; }

        public long id() { return delegate.id(); }

        public AudioTrack track() { return delegate.track(); }

        public String encoded() { return delegate.encoded(); }
    }
}
