package com.callaza.soundstage.core;

import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.LoggerFactory;

/**
 * Trace frames keyed by sequence, each holding 16 values; the newest {@code retainedFrames}
 * frames are kept.
 */
public final class TraceBuffer {
    /** Number of frames held. */
    public int size() { return frames.size(); }

    /** Oldest retained sequence. -1 when empty. */
    public long lowestSequence() { Long k = frames.ceilingKey(Long.MIN_VALUE); return k == null ? -1L : k; }

    /** Newest retained sequence. -1 when empty. */
    public long highestSequence() { Long k = frames.floorKey(Long.MAX_VALUE); return k == null ? -1L : k; }

    private final ConcurrentSkipListMap<Long, float[]> frames = new ConcurrentSkipListMap<>();
    private final int retainedFrames;

    /** One renumber log per excursion - not per frame. */
    private volatile boolean reportedRenumber;

    public TraceBuffer(int retainedFrames) { this.retainedFrames = retainedFrames; }

    /**
     * Stores one frame. A sequence more than {@code retainedFrames} behind the newest counts as
     * a renumbered run: it is logged once and clears the buffer, unless the
     * {@code no-trace-renumber} rig fault is on. Frames beyond {@code retainedFrames} are dropped
     * oldest first.
     */
    public void record(long sequence, float[] peaks) {
        Long newest = frames.isEmpty() ? null : frames.lastKey();
        // Example with 100 retained: if the newest is 500, then 399 counts as renumbered, while
        // 400 is stored normally.
        if (newest != null && sequence < newest - retainedFrames) {
            // One log per excursion: the flag stays set until an in-range sequence arrives.
            if (!reportedRenumber) {
                reportedRenumber = true;
                LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-TRACE-RENUMBER: incoming={} newest={} held={} resetting={}",
                    sequence, newest, frames.size(), !com.callaza.soundstage.core.RigFaults.on("no-trace-renumber"));
            }
            // With the rig fault on, old frames stay. The low incoming sequence is then the oldest
            // and may be the first entry dropped below.
            if (!com.callaza.soundstage.core.RigFaults.on("no-trace-renumber")) frames.clear();
        } else {
            reportedRenumber = false;
        }
        frames.put(sequence, peaks);
        while (frames.size() > retainedFrames) frames.pollFirstEntry();
    }

    public void clear() {
        frames.clear();
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }

    /**
     * The value at a fractional {@code sequence}: the fraction picks a position among the
     * frame's 16 bins, interpolated linearly, with the last bin blending into the next frame's
     * first. Missing frames read as 0.
     */
    public float sample(double sequence) {
        if (sequence < 0) return 0;
        long whole = (long) Math.floor(sequence);
        // Example: 12.25 scales to 4.0, so it reads frame 12, bin 4, with fraction 0.
        double scaled = (sequence - whole) * 16;
        int bin = (int) Math.floor(scaled);
        float f = (float) (scaled - bin);
        float lower = at(whole, bin);
        // Example: 12.97 scales to 15.52, so it blends frame 12 bin 15 with frame 13 bin 0.
        float upper = bin + 1 < 16
            ? at(whole, bin + 1) : at(whole + 1, 0);
        return lower * (1f - f) + upper * f;
    }

    /** The largest value held in the frames from {@code cadenceFrames} before {@code sequence}
     *  up to it. */
    public float peak(double sequence, int cadenceFrames) {
        if (sequence < 0) return 0;
        long hi = (long) Math.floor(sequence);
        // The range is inclusive, covering cadenceFrames + 1 frames, and stops at sequence 0.
        // Values below 0 never win because best starts at 0.
        long lo = Math.max(0, hi - cadenceFrames);
        float best = 0;
        for (long k = lo; k <= hi; k++) {
            float[] row = frames.get(k);
            if (row == null) continue;
            for (float peak : row) if (peak > best) best = peak;
        }
        return best;
    }

    private float at(long sequence, int bin) {
        float[] row = frames.get(sequence);
        // A row shorter than 16 reads its missing bins as 0.
        return row == null || bin < 0 || bin >= row.length ? 0 : row[bin];
    }
}
