package com.callaza.soundstage.core.video;

/**
 * Places video on the live timeline by the broadcast's own audio clock: video is stamped against
 * the count of AAC frames the audio has carried, converted to 90 kHz ticks and rounded once, at
 * the end, to milliseconds.
 *
 * <p>Each audio block leaves an anchor pairing its pts with the frames carried before it. A block
 * whose pts jumps more than {@value #DISCONTINUITY_MILLIS} ms from the prediction of the last one
 * is a {@link Output#discontinuity() discontinuity}: the anchors are cleared and a new stretch
 * begins. A change of audio configuration is a {@link Output#restart(long) restart}: the frame
 * count starts again from zero.
 *
 * <p>Video is stamped against the newest anchor at or before its pts, as long as the newest anchor
 * is within {@value #MAX_SKEW_MILLIS} ms of it; otherwise it is held until an audio block brings an
 * anchor that covers it. After any drop nothing stamps again until a keyframe.
 *
 * <p>All methods are synchronized.
 */
public final class LiveVideoStamper implements TsDemuxer.Listener {

    /** Where stamped video goes, and the timeline discontinuities. */
    public interface Output {
        /** A stamped unit at its output-timeline position in milliseconds. */
        void stamped(long secs, VideoAccessUnit unit);

        /** The audio configuration changed; the timeline starts again at the given position. */
        void restart(long renderedMs);

        /** The audio pts jumped; the frame count carries on across the break. */
        default void discontinuity() {
        }
    }

    /** How far from the newest anchor a video unit may lie and still be placed. */
    public static final long MAX_SKEW_MILLIS = 1_000;
    /** How far an audio block's pts may stray from the prediction before it counts as a break. */
    public static final long DISCONTINUITY_MILLIS = 200;
    /** How far back anchors are kept, in 90 kHz ticks (15 s). */
    static final long KEPT_ANCHOR_TICKS = 1_350_000L;
    static final int MAX_ANCHORS = 8_192;
    public static final int DEFAULT_SAMPLE_RATE = 48_000;

    private static final long WRAP = 1L << 33;
    /** The skew limit in broadcast ticks, for the tick-domain tolerance checks. */
    private static final long MAX_SKEW_TICKS = MAX_SKEW_MILLIS * 90;
    private static final long DISCONTINUITY_TICKS = DISCONTINUITY_MILLIS * 90;
    private static final int SAMPLES_PER_FRAME = 1024;

    private final Output out;

    private final java.util.ArrayDeque<Anchor> anchors = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<VideoAccessUnit> held = new java.util.ArrayDeque<>();
    private int configuration = -1;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    /**
     * AAC frames counted since the last restart. A discontinuity never resets it.
     */
    private long frames;
    /** Frame count where the current stretch begins. */
    private long stretchStartFrames;
    private long expectedPts;
    private boolean heardAudio;
    private boolean awaitingKeyframe = true;
    private int discontinuities;
    private int restarts;
    private int dropped;

    public LiveVideoStamper(Output out) {
        this.out = out;
    }

    @Override
    public synchronized void onAudio(long pts90k, int adtsFrameCount) {
        // A rate of 0 and a configuration of -1 mean unknown, so the stored rate and configuration
        // stay as they are.
        onAudio(pts90k, adtsFrameCount, 0, -1);
    }

    @Override
    public synchronized void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration) {
        // -1 means no configuration was given, so neither the two-argument call nor the very first
        // configuration counts as a restart. A restart takes precedence: that block is not also
        // checked for a pts jump.
        if (configuration != -1 && this.configuration != -1 && configuration != this.configuration) {
            // The audio grid resets at the muxer's restart; so does the frame base we stamp by.
            restarts++;
            frames = 0;
            stretchStartFrames = 0;
            anchors.clear();
            awaitingKeyframe = true;
            out.restart(0);
        } else if (heardAudio && Math.abs(signed33(pts90k - expectedPts)) > DISCONTINUITY_TICKS) {
            // A new pts timeline: the stretch closes here and the old anchors go with it, while the
            // frame count carries on.
            discontinuities++;
            stretchStartFrames = frames;
            anchors.clear();
            awaitingKeyframe = true;
            out.discontinuity();
        }
        if (configuration != -1) {
            this.configuration = configuration;
        }
        if (sampleRate > 0) {
            this.sampleRate = sampleRate;
        }
        heardAudio = true;

        anchors.addLast(new Anchor(pts90k, frames));
        // Keep anchors back to KEPT_ANCHOR_TICKS behind the newest, and never more than MAX_ANCHORS.
        while (anchors.size() > MAX_ANCHORS || anchors.size() > 1
                && signed33(pts90k - anchors.peekFirst().pts()) > KEPT_ANCHOR_TICKS) {
            anchors.removeFirst();
        }
        frames += adtsFrameCount;
        // The pts the next block should carry, mod 2^33 like every other PTS.
        expectedPts = (pts90k + framesToTicks(adtsFrameCount)) & (WRAP - 1);

        // New anchors may cover video that waited on them; held in order.
        while (!held.isEmpty()) {
            VideoAccessUnit story = held.poll();
            Anchor anchor = anchorFor(story.pts90k());
            if (anchor == null) {
                drop(); // no anchor can vouch for it any longer
            } else {
                place(story, anchor);
            }
        }
    }

    @Override
    public synchronized void onVideo(VideoAccessUnit unit) {
        Anchor anchor = anchors.isEmpty() ? null : anchorFor(unit.pts90k());
        if (anchor == null) {
            // No anchor covers it yet: hold it for the next audio block, dropping the oldest held
            // unit once the queue is full.
            if (held.size() == 120) {
                // The held queue is capped at 120 units. The oldest one goes, and it counts as a
                // drop.
                held.poll();
                drop();
            }
            held.add(unit);
            return;
        }
        // Units still held are older than this one and can no longer be placed in order.
        while (!held.isEmpty()) {
            held.poll();
            drop();
        }
        place(unit, anchor);
    }

    /**
     * Places a unit that arrived late: against the newest anchor at or before its pts, or, when it
     * precedes every anchor, against the first anchor of the current stretch if that lies within
     * {@value #MAX_SKEW_MILLIS} ms after it. A unit more than that past the newest anchor, or one
     * nothing covers, is dropped.
     */
    public synchronized void placeLate(VideoAccessUnit unit) {
        Anchor boundary = anchors.peekLast();
        // Only units more than the skew past the newest anchor are refused here. Earlier ones go
        // to the search below, which has no lower bound.
        if (boundary == null || signed33(unit.pts90k() - boundary.pts()) > MAX_SKEW_TICKS) {
            drop();
            return;
        }
        Anchor anchor = null;
        for (var it = anchors.descendingIterator(); it.hasNext(); ) {
            Anchor a = it.next();
            if (signed33(unit.pts90k() - a.pts()) >= 0) {
                anchor = a;
                break;
            }
        }
        Anchor oldest = anchors.peekFirst();
        // The oldest anchor opens the current stretch only while pruning has not removed it. Once
        // it has, a unit earlier than every anchor is dropped.
        boolean belongsToClosed = oldest != null && oldest.framesBefore() == stretchStartFrames;
        if (anchor == null && belongsToClosed && signed33(oldest.pts() - unit.pts90k()) <= MAX_SKEW_TICKS) {
            anchor = oldest;
        }
        if (anchor == null) {
            drop();
            return;
        }
        this.place(unit, anchor);
    }

    /** Marks a hole in the video: nothing stamps again until a keyframe. */
    public synchronized void gap() {
        drop();
    }

    public synchronized boolean heardAudio() { return heardAudio; }

    public synchronized int discontinuities() { return discontinuities; }

    public synchronized int restarts() { return restarts; }

    public synchronized int dropped() { return dropped; }

    /**
     * The anchor to stamp pts against: the newest one at or before it, else the oldest kept. None
     * when pts is more than {@value #MAX_SKEW_MILLIS} ms from the newest anchor.
     */
    private Anchor anchorFor(long pts) {
        Anchor newest = anchors.peekLast();
        if (newest == null || Math.abs(signed33(pts - newest.pts())) > MAX_SKEW_TICKS) {
            return null;
        }
        Anchor last = newest;
        for (var it = anchors.descendingIterator(); it.hasNext(); ) {
            Anchor anchor = it.next();
            // Walks from newest to oldest. If pts is earlier than every anchor, the oldest is
            // returned and the unit gets a negative offset from it.
            if (signed33(pts - anchor.pts()) >= 0) {
                return anchor;
            }
            last = anchor;
        }
        // Earlier than every anchor: the oldest one kept.
        return last;
    }

    private void place(VideoAccessUnit story, Anchor anchor) {
        if (awaitingKeyframe) {
            // A picture after a drop may reference what was lost; wait for a keyframe.
            if (!story.keyframe()) {
                drop();
                return;
            }
            awaitingKeyframe = false;
        }
        // floor, not truncation: a negative delta lands on the unit holding its tick.
        out.stamped(VideoStamper.AAC_DECODER_DELAY_MILLIS + Math.floorDiv(framesToTicks(anchor.framesBefore())
                + signed33(story.pts90k() - anchor.pts()), 90), story);
    }

    private void drop() {
        dropped++;
        // Whatever follows may reference the unit that was just lost.
        awaitingKeyframe = true;
    }

    private long framesToTicks(long fr) {
        // Truncates where the sample rate does not divide evenly.
        return fr * SAMPLES_PER_FRAME * 90_000L / sampleRate;
    }

    /**
     * Maps the difference of two 33-bit PTS values into [-2^32, 2^32), so comparisons hold across
     * the wrap. A new pts of 100 after one of 2^33 - 200 gives +300, not a huge negative.
     */
    private static long signed33(long delta) {
        long d = delta & (WRAP - 1);
        return d >= WRAP / 2 ? d - WRAP : d;
    }

    /** An audio block's pts and the frame count carried before it. */
    private record Anchor(long pts, long framesBefore) {
    }
}
