package com.callaza.soundstage.core;

/**
 * Decides whether a stream should be re-dialed to a fresh edge.
 */
public final class StreamRedial {

    private StreamRedial() {
    }

    /**
     * Re-dial only a live stream, once the played time has reached the working time.
     */
    public static boolean shouldRedial(boolean live, long playedMillis, long workingMillis) {
        if (!live) return false;
        // Reaching the working time exactly counts. A non-live stream never re-dials, whatever the
        // times.
        return playedMillis >= workingMillis;
    }
}
