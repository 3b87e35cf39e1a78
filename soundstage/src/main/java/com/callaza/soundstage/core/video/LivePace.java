package com.callaza.soundstage.core.video;

/**
 * Tells whether a channel has fallen behind: once a grace period since its start has passed,
 * whether the newest buffered media has stayed behind what is being played for a whole window.
 * Pure arithmetic in caller-supplied nanoseconds.
 */
public final class LivePace {

    /**
     * How long after start nothing counts as behind.
     */
    public static final long GRACE_NANOS = 10_000_000_000L;

    /**
     * How long the buffer may stay behind what is played before it counts as behind.
     */
    public static final long WINDOW_NANOS = 6_000_000_000L;

    private static final long NONE = Long.MIN_VALUE;

    private long startNanos = NONE;
    private long behindSince = NONE;

    /** Records when the channel started, for the {@linkplain #behind grace period}. */
    public synchronized void start(final long nanos) {
        // Restarting clears any lag being timed.
        startNanos = nanos;
        behindSince = NONE;
    }

    /**
     * Whether the buffer has trailed what is played for a whole window, or holds nothing at all,
     * once the grace period has passed.
     *
     * <p>A buffer that stands exactly where playback stands is caught up, not behind.
     *
     * @param nanos        now, on the caller's clock
     * @param newestMillis the newest time in the buffer, or negative before the first
     * @param playedMillis the time being played
     */
    public synchronized boolean behind(
            final long nanos,
            final long newestMillis,
            final long playedMillis
    ) {
        // Times are compared by difference, as values from a clock like System.nanoTime must be.
        // Nothing counts before start() or within 10 s of it.
        if (startNanos == NONE || nanos - startNanos < GRACE_NANOS)
            return false;
        // An empty buffer counts at once, without waiting out the window, and leaves the timer as
        // it was.
        if (newestMillis < 0)
            return true;

        if (newestMillis >= playedMillis) {
            // Caught up or level — neither is a lag, and the timer starts over.
            behindSince = NONE;
            return false;
        }

        // The window runs from the first call that saw the buffer behind: behind from 20 s on,
        // this answers true from 26 s.
        if (behindSince == NONE)
            behindSince = nanos;
        return nanos - behindSince >= WINDOW_NANOS;
    }

}
