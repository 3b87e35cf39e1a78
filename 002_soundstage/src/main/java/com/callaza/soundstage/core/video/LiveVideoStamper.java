package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Stamps video access units against the audio of a live transport stream.
 *
 * <p>Each audio packet becomes an anchor: its presentation stamp and the
 * number of AAC frames before it. A video unit is stamped from the nearest
 * anchor at or before it, as the audio time of that anchor plus its own
 * distance in 33-bit presentation ticks. Video that arrives before any usable
 * anchor waits in a small queue for the audio.
 *
 * <p>A change of audio configuration starts a new timeline; a jump in the
 * audio stamps drops the anchors. After either, and after any dropped unit,
 * video resumes only at a keyframe.
 *
 * <p>The sample rate comes with the audio when known; otherwise
 * {@link #DEFAULT_SAMPLE_RATE} is assumed.
 */
public final class LiveVideoStamper implements TsDemuxer.Listener {

    /**
     * Receives the instructions the stamping produces.
     */
    public interface Output {

        /**
         * Stamps one access unit with where the audio says it is.
         *
         * @param millis where the unit belongs, in milliseconds
         * @param unit   the access unit, with its raw presentation stamp
         */
        void stamped(long millis, VideoAccessUnit unit);

        /**
         * Tells the receiver that a new timeline begins.
         *
         * @param rewriteBelow the stamp the new timeline starts from
         */
        void restart(long rewriteBelow);
    }

    /** How far a video unit may be from the newest audio anchor and still be stamped. */
    public static final long MAX_SKEW_MILLIS = 1_000L;

    /** How far the audio stamps may stray from where they were expected before it counts as a jump. */
    public static final long DISCONTINUITY_MILLIS = 200L;

    static final int MAX_ANCHORS = 256;
    static final int DEFAULT_SAMPLE_RATE = 48_000;

    /**
     * Presentation stamps are 33-bit values and wrap at 2^33.
     */
    private static final long WRAP = 1L << 33;
    /**
     * There are 90 ticks per millisecond, so 1,000 ms is 90,000 ticks.
     */
    private static final long MAX_SKEW_TICKS = MAX_SKEW_MILLIS * 90;
    /**
     * 200 ms is 18,000 ticks.
     */
    private static final long DISCONTINUITY_TICKS = DISCONTINUITY_MILLIS * 90;
    private static final int SAMPLES_PER_FRAME = 1024;

    private record Anchor(long pts, long framesBefore) { }

    private final Output output;
    private final ArrayDeque<Anchor> anchors = new ArrayDeque<>();
    private final ArrayDeque<VideoAccessUnit> held = new ArrayDeque<>();
    /**
     * -1 means no configuration has been seen yet.
     */
    private int configuration = -1;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private long frames;
    private long expectedPts;
    private boolean heardAudio;
    // Video is passed on only from a keyframe after a start, restart, jump or drop.
    private boolean awaitingKeyframe = true;

    private int discontinuities;
    private int restarts;
    private int dropped;

    /**
     * Creates the stamping.
     *
     * @param output receives the instructions
     */
    public LiveVideoStamper(Output output) {
        this.output = output;
    }

    @Override
    public void onAudio(long pts90k, int adtsFrameCount) {
        // A rate of 0 keeps the current sample rate, and a configuration of -1 never triggers a
        // restart.
        onAudio(pts90k, adtsFrameCount, 0, -1);
    }

    @Override
    public void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
        // A restart needs both the old and the new configuration to be known. The else-if keeps
        // the first stamps of the new timeline from also counting as a jump.
        if (configuration != -1 && this.configuration != -1 && configuration != this.configuration) {
            // The audio configuration changed: start a new timeline from zero.
            ++restarts;
            frames = 0;
            anchors.clear();
            awaitingKeyframe = true;
            output.restart(0);
        } else if (heardAudio && Math.abs(signed33(pts90k - expectedPts)) > DISCONTINUITY_TICKS) {
            // The audio stamps jumped: the old anchors no longer apply.
            ++discontinuities;
            anchors.clear();
            awaitingKeyframe = true;
        }
        // A configuration of -1 and a rate of 0 or less keep the earlier values, so sampleRate
        // never becomes zero.
        if (configuration != -1) this.configuration = configuration;
        if (sampleRate > 0) this.sampleRate = sampleRate;
        heardAudio = true;

        // The anchor is added after any clearing, so it begins the fresh list; it records the
        // frames that came before this packet.
        anchors.addLast(new Anchor(pts90k, frames));
        // At most MAX_ANCHORS are kept; the oldest is discarded.
        if (anchors.size() > MAX_ANCHORS) anchors.removeFirst();
        frames += adtsFrameCount;
        // The next packet is expected one packet later, wrapped to 33 bits. At 48 kHz one frame is
        // 1024 * 90,000 / 48,000 = 1,920 ticks.
        expectedPts = (pts90k + framesToTicks(adtsFrameCount)) & 0x1_FFFF_FFFFL;

        // Place the video that was waiting for audio, or drop what still has no anchor.
        while (!held.isEmpty()) {
            var unit = held.poll();
            var anchor = anchorFor(unit.pts90k());
            if (anchor == null) {
                drop();
            } else {
                place(unit, anchor);
            }
        }
    }

    @Override
    public void onVideo(VideoAccessUnit unit) {
        var anchor = anchors.isEmpty() ? null : anchorFor(unit.pts90k());
        if (anchor == null) {
            // Hold at most 120 units; the oldest is dropped to make room.
            if (held.size() == 120) {
                held.poll();
                drop();
            }
            held.add(unit);
            return;
        }
        // Units still held are older than this one and are dropped.
        while (!held.isEmpty()) {
            held.poll();
            drop();
        }
        // Each drop above sets awaitingKeyframe again, so this unit passes only if it is a
        // keyframe.
        place(unit, anchor);
    }

    /** Whether any audio has been heard. */
    public boolean heardAudio() {
        return heardAudio;
    }

    /** Jumps in the audio stamps seen. */
    public int discontinuities() {
        return discontinuities;
    }

    /** Timeline restarts announced. */
    public int restarts() {
        return restarts;
    }

    /** The access units dropped. */
    public int dropped() {
        return dropped;
    }

    /** The newest anchor at or before the unit, or {@code null} when the unit is too far from the newest anchor. */
    private Anchor anchorFor(long pts) {
        var newest = anchors.peekLast();
        if (newest == null) {
            return null;
        }
        // Skew is measured against the newest anchor only.
        if (Math.abs(signed33(pts - newest.pts())) > MAX_SKEW_TICKS) {
            return null;
        }
        Anchor anchor = newest;
        // The walk goes from newest to oldest, and the first anchor at or before the unit wins.
        for (var it = anchors.descendingIterator(); it.hasNext();) {
            var candidate = it.next();
            if (signed33(pts - candidate.pts()) >= 0) {
                return candidate;
            }
            // When no anchor is at or before the unit, this ends as the oldest one.
            anchor = candidate;
        }
        return anchor; // the unit predates every anchor
    }

    private void place(VideoAccessUnit unit, Anchor anchor) {
        if (awaitingKeyframe) {
            if (!unit.keyframe()) {
                drop();
                return;
            }
            awaitingKeyframe = false;
        }
        // This is the audio time at the anchor plus the unit's signed offset from it. For example,
        // 100 frames at 48 kHz is 192,000 ticks; a unit 900 ticks later gives 192,900 ticks, so
        // floorDiv gives 2,143 and the stamp is 2,158.
        var tick = framesToTicks(anchor.framesBefore())
                + signed33(unit.pts90k() - anchor.pts());
        // floorDiv rounds a negative tick count down, so -45 becomes -1 rather than 0.
        output.stamped(15 + Math.floorDiv(tick, 90), unit);
    }

    private void drop() {
        ++dropped;
        awaitingKeyframe = true;
    }

    private long framesToTicks(long count) {
        // The long product is divided once over the whole count, so truncation does not build up
        // per frame. At 44.1 kHz, 10 frames is 20,897 ticks.
        return count * SAMPLES_PER_FRAME * 90_000 / sampleRate;
    }

    /** A 33-bit stamp difference as a signed value. */
    private static long signed33(long delta) {
        // For example, a unit at 100 against an anchor at 2^33 - 100 masks to +200. Differences
        // from 2^32 upward are taken as negative.
        delta &= 0x1_FFFF_FFFFL;
        return delta >= WRAP >>> 1 ? delta - WRAP : delta;
    }

}
