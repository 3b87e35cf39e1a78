package com.callaza.soundstage.core;

/**
 * Duration reporting for consumers that divide by a duration: an unknown length must read as
 * "no duration" rather than as a huge or non-positive value.
 */
public final class TrackDuration {

    private TrackDuration() {}
    /**
     * A host duration as consumers may trust: positive finite only. {@code Long.MAX_VALUE}
     * (unknown length), zero and negatives report 0. Everything else passes through unchanged.
     */
    public static long reported(long rawMillis) {
        // Long.MAX_VALUE marks an unknown length. For example, 180000 passes through, while -1 and
        // 0 report 0.
        if (rawMillis <= 0 || rawMillis == Long.MAX_VALUE) return 0L;
        return rawMillis;
    }

    /** True when {@code rawMillis} is a defined duration. */
    public static boolean isKnown(long rawMillis) {
        // Anything that reports 0, including zero itself, counts as unknown.
        return reported(rawMillis) > 0;
    }
}
