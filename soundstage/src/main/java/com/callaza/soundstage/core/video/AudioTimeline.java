package com.callaza.soundstage.core.video;

import java.util.Map;
import java.util.TreeMap;

/**
 * Where in the track each received audio frame of one receiver sits: frame sequence number to the
 * encoder's timecode, so the frame being heard can be turned into a track position for the video
 * clock and the Now-Playing card.
 *
 * <p>Frames are 20 ms long. A position between two sequence numbers is that far into the frame's
 * 20 ms, and a position a little past the last known frame (a frame lost or not yet arrived) is
 * carried on from it; beyond that, and before the first known frame, the position is unknown.
 * Only the last {@link #KEPT_FRAMES} frames are remembered.
 *
 * <p>Thread-safe: frames are recorded on the packet thread and read on the render thread.
 */
public final class AudioTimeline {

    /** The length of one audio frame. */
    static final double FRAME_MILLIS = 20.0;

    /** How many frames are remembered: about 20 seconds, well past the deepest playout buffer. */
    static final int KEPT_FRAMES = 1024;

    /**
     * How far past a recorded frame its timecode is carried on: the frame itself and up to two
     * after it, so a lost packet or two does not blank the position.
     */
    static final double MAX_CARRY_FRAMES = 3.0;

    private final TreeMap<Long, Long> timecodes = new TreeMap<>();

    /**
     * Records a frame. A negative timecode is the sender saying it has none, and is not recorded.
     */
    public synchronized void record(long sequence, long timecodeMillis) {
        if (timecodeMillis < 0) {
            return;
        }
        timecodes.put(sequence, timecodeMillis);
        // Bounded by sequence, not by count: a frame that arrives late still counts against the
        // newest one.
        while (timecodes.lastKey() - timecodes.firstKey() >= KEPT_FRAMES) {
            timecodes.pollFirstEntry();
        }
    }

    /** Forgets every frame: the sequence numbers are starting over. */
    public synchronized void clear() {
        timecodes.clear();
    }

    /**
     * The track position of a fractional sequence number, in milliseconds, or {@code NaN} when no
     * recorded frame covers it. For example, sequence 100.5 with frame 100 at 4000 ms gives
     * 4010 ms.
     */
    public synchronized double trackMillisAt(double audibleSequence) {
        if (Double.isNaN(audibleSequence)) {
            return Double.NaN;
        }
        Map.Entry<Long, Long> floor = timecodes.floorEntry((long) Math.floor(audibleSequence));
        if (floor == null) {
            return Double.NaN;
        }
        double into = audibleSequence - floor.getKey();
        if (into >= MAX_CARRY_FRAMES) {
            return Double.NaN;
        }
        return floor.getValue() + into * FRAME_MILLIS;
    }
}
