package com.callaza.soundstage.core;

import java.util.ArrayDeque;

/**
 * Measures how late frames arrive and, from that, how much lead time the playout queue should keep.
 * <p>
 * The minimum arrival offset over a recent window is taken as the baseline. A frame arriving later than that baseline
 * is late by the excess; that excess is the <em>lateness</em>. The peak lateness over a longer window is the forecast
 * of the worst lateness the path could produce again, and the lead should cover it. Peaks older than the window age
 * out.
 */
public final class ArrivalLateness {

    private static final long FRAME_NANOS = 20_000_000L;
    /** How far back the minimum baseline looks. */
    public static final long BASELINE_WINDOW_NANOS = 10_000_000_000L;
    /** How far back the peak lateness is remembered. */
    public static final long PEAK_WINDOW_NANOS = 300_000_000_000L;
    /** Headroom kept above the forecast. */
    public static final long MARGIN_NANOS = 300_000_000L;
    /** The largest lead the queue is allowed. */
    public static final int MAX_LEAD_FRAMES = 75;

    private record Sample(long nanos, long value) {}

    private final ArrayDeque<Sample> baseline = new ArrayDeque<>();
    private final ArrayDeque<Sample> peaks = new ArrayDeque<>();

    /**
     * Records the arrival of frame {@code sequence} at {@code nowNanos}. Its offset from the frame clock, beyond the
     * lowest offset observed within the baseline window, is how late it came.
     */
    public void observe(long sequence, long nowNanos) {
        // Arrival time less the frame's slot on a 20 ms clock; e.g. frame 50 arriving at 1.03 s
        // travels 30 ms. Only differences between travels are used, so the clock's origin cancels.
        long travel = nowNanos - sequence * FRAME_NANOS;

        while (!baseline.isEmpty() && nowNanos - baseline.peekFirst().nanos() > BASELINE_WINDOW_NANOS) {
            baseline.pollFirst();
        }
        // Older samples no lower than the new one can never be the minimum again, so the front
        // always holds the window's minimum.
        while (!baseline.isEmpty() && baseline.peekLast().value() >= travel) {
            baseline.pollLast();
        }
        baseline.addLast(new Sample(nowNanos, travel));

        // Never negative: the new sample is in the deque and the front is its minimum.
        long lateness = travel - baseline.peekFirst().value();
        evictPeaks(nowNanos);
        // Same scheme reversed: the front holds the largest lateness still inside the peak window.
        while (!peaks.isEmpty() && peaks.peekLast().value() <= lateness) {
            peaks.pollLast();
        }
        peaks.addLast(new Sample(nowNanos, lateness));
    }

    /** Forgets the baseline but keeps the peaks. */
    public void rebase() {
        baseline.clear();
    }

    public void reset() {
        baseline.clear();
        peaks.clear();
    }

    public long peakLatenessNanos(long nowNanos) {
        evictPeaks(nowNanos);
        return peaks.isEmpty() ? 0 : peaks.peekFirst().value();
    }

    /** The lead the queue should keep: the forecast worst lateness plus headroom, in whole frames. */
    public int leadFrames(long nowNanos, int minimumFrames) {
        long needed = peakLatenessNanos(nowNanos) + MARGIN_NANOS;
        // Rounds up to whole frames; e.g. no lateness plus the 300 ms margin gives 15 frames, and
        // 310 ms gives 16.
        long frames = (needed + FRAME_NANOS - 1) / FRAME_NANOS;
        // A minimumFrames above the 75-frame cap wins over the cap.
        return (int) Math.max(minimumFrames, Math.min(MAX_LEAD_FRAMES, frames));
    }

    private void evictPeaks(long nowNanos) {
        while (!peaks.isEmpty() && nowNanos - peaks.peekFirst().nanos() > PEAK_WINDOW_NANOS) {
            peaks.pollFirst();
        }
    }
}
