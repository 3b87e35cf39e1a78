package com.callaza.soundstage.config;

/**
 * Client-side, non-audio knobs that only change how this client draws Soundstage's speakers.
 */
public interface AppearanceSettings {

    /**
     * Multiplies how readily a speaker's cones reach their full travel. The mechanical limit of a
     * cone does not change.
     */
    default float driverExcursionGain() {
        return 1.0f;
    }

    /**
     * {@code false} turns off the toast that names the track when playback changes on a receiver
     * the client can hear, which is the only place that information goes. It does not put anything
     * else in its place: with this off a track change is silent, shown on no line at all.
     */
    default boolean trackChangeToast() {
        return true;
    }

    /**
     * Whether the track change toast, and a display's now-playing card, fetch and show the track's
     * cover art. Cover art is an image this client downloads from whoever hosts it.
     */
    default boolean trackChangeToastArtwork() {
        return true;
    }

    /**
     * {@code false} draws no subtitle captions, on any screen: the picture still plays and the
     * audio is untouched.
     */
    default boolean showSubtitles() {
        return true;
    }

    /** Shows or hides subtitles; editable from a display's menu. */
    default void setShowSubtitles(boolean showSubtitles) {
    }

    /** How large subtitle captions are drawn. */
    enum SubtitleSize {
        /**
         * These constant names are the values the config file stores for subtitleSize.
         */
        SMALL,
        MEDIUM,
        LARGE
    }

    /** The size subtitle captions are drawn at, on every display. */
    default SubtitleSize subtitleSize() {
        return SubtitleSize.MEDIUM;
    }

    /** Changes subtitle size; editable from a display's menu. */
    default void setSubtitleSize(SubtitleSize subtitleSize) {
    }

    /**
     * The input device to share from, as the list the share screen offers names it; empty for the
     * system's default input. Chosen from that screen rather than in a file, but set here so the
     * choice survives a restart.
     */
    default String shareDevice() {
        // An empty string means the system's default input, not "no device".
        return "";
    }

    /** Sets the device {@link #shareDevice()} reports; the share screen writes through this. */
    default void setShareDevice(String device) {
    }
}
