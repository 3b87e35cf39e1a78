package com.callaza.soundstage.core;

/**
 * Formats millisecond durations: {@code M:SS}, or {@code H:MM:SS} once the hour component is in
 * play. {@link #format(long, long)} takes both the live position and the track length so the
 * position and the duration always pick the same layout — otherwise {@code 4:05} could sit beside
 * {@code 1:02:03} instead of {@code 1:04:05}.
 */
public final class TrackTime {

    private TrackTime() {
    }

    /** Renders a single duration, sizing it by its own magnitude. */
    public static String format(long millis) {
        return format(millis, -1);
    }

    /** Renders {@code millis}, sharing the layout of {@code referenceMillis} (negative = its own). */
    public static String format(long millis, long referenceMillis) {
        // Negative input renders as 0:00.
        long totalSeconds = Math.max(0, millis) / 1000L;
        // A reference of Long.MAX_VALUE or any negative value never forces the hour layout.
        boolean hours = totalSeconds >= 3600 || (referenceMillis >= 3600_000L && referenceMillis != Long.MAX_VALUE);
        long h = totalSeconds / 3600L;
        long m = (totalSeconds / 60L) % 60L;
        long s = totalSeconds % 60L;
        // Without hours, minutes are not wrapped. For example, 125000 ms gives "2:05", or
        // "0:02:05" beside a 3600000 ms reference.
        return hours ? h + ":" + two(m) + ":" + two(s) : (totalSeconds / 60L) + ":" + two(s);
    }

    private static String two(long value) {
        return value < 10 ? "0" + value : Long.toString(value);
    }
}
