package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Judges whether the producer writes media fast enough to keep ahead of playback: over a
 * sliding window it compares media milliseconds made against wall time passed.
 */
public final class CopyPace {

    /** A lead at or beyond which the client counts as ahead and the history is dropped. */
    public static final long FULL_AHEAD_MILLIS = 3_000;

    /** Nanoseconds in the sliding rate window. */
    public static final long WINDOW_NANOS = 4_000_000_000L;

    /** The made-per-elapsed speed below which the producer counts as behind. */
    public static final double KEEP_UP_SPEED = 1.2;

    /** (nanos, made-millis) per poll since the history was last cleared. */
    private final ArrayDeque<long[]> readings = new ArrayDeque<>();

    /** The speed of the last judged window, or 0 before one has been judged. */
    private double speed;

    /** Drop the rate history. */
    public synchronized void restart() {
        this.readings.clear();
        this.speed = 0.0;
    }

    /**
     * Record a sample and judge the producer's pace.
     *
     * @param nanos       the monotonic clock
     * @param madeMillis  the media the producer has written, in milliseconds
     * @param aheadMillis how far ahead the client currently is
     * @return {@code true} when the window is full and the speed is below {@link #KEEP_UP_SPEED};
     *         {@code false} while the client is far enough ahead or the window is not yet full
     */
    public synchronized boolean behind(final long nanos, final long madeMillis, final long aheadMillis) {
        // A lead of 3000 ms or more clears the window, so the next verdict needs a full 4 s of
        // fresh readings.
        if (aheadMillis >= FULL_AHEAD_MILLIS) {
            this.readings.clear();
            return false;
        }

        this.readings.addLast(new long[]{nanos, madeMillis});

        // Keeps at least two readings and drops the oldest only while the second is itself at
        // least a window old, so the oldest stays the newest reading spanning the full window.
        while (this.readings.size() > 2) {
            final Iterator<long[]> it = this.readings.iterator();
            it.next();
            if (nanos - it.next()[0] < WINDOW_NANOS) {
                break;
            }
            // The second reading still spans the whole window: the oldest is not needed.
            this.readings.removeFirst();
        }

        final long[] oldest = this.readings.peekFirst();
        final long spanned = nanos - oldest[0];
        // Until the readings span 4 s, no verdict is given and speed keeps its previous value.
        if (spanned < WINDOW_NANOS) {
            return false;
        }
        // Media milliseconds made per wall millisecond over the window.
        this.speed = (madeMillis - oldest[1]) * 1e6 / spanned;
        return this.speed < KEEP_UP_SPEED;
    }

    /** The speed of the last judged window. */
    public synchronized double speed() {
        return this.speed;
    }
}
