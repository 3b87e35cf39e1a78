package com.callaza.soundstage.config;

/**
 * Presentation-only client settings: how this desktop client draws the speakers, and nothing
 * else.
 */
public final class SoundstageAppearance {

    private SoundstageAppearance() {
    }

    private static final AppearanceSettings DEFAULTS = new AppearanceSettings() {
    };

    /**
     * volatile, so settings installed on one thread are seen by readers on other threads without
     * locking.
     */
    private static volatile AppearanceSettings settings = DEFAULTS;

    /** Installs the active settings. {@code null} restores defaults. */
    public static void install(AppearanceSettings platformSettings) {
        // Falling back to DEFAULTS keeps every read below from ever hitting null.
        settings = platformSettings == null ? DEFAULTS : platformSettings;
    }

    /** see AppearanceSettings#driverExcursionGain(). */
    public static float driverExcursionGain() {
        return settings.driverExcursionGain();
    }

    /** see AppearanceSettings#trackChangeToast(). */
    public static boolean trackChangeToast() {
        return settings.trackChangeToast();
    }

    /** see AppearanceSettings#trackChangeToastArtwork(). */
    public static boolean trackChangeToastArtwork() {
        return settings.trackChangeToastArtwork();
    }

    /** see AppearanceSettings#showSubtitles(). */
    public static boolean showSubtitles() {
        return settings.showSubtitles();
    }

    /** Called by a display's own menu. */
    public static void setShowSubtitles(boolean showSubtitles) {
        // With DEFAULTS installed, this and the other setters do nothing.
        settings.setShowSubtitles(showSubtitles);
    }

    /** see AppearanceSettings#subtitleSize(). */
    public static AppearanceSettings.SubtitleSize subtitleSize() {
        return settings.subtitleSize();
    }

    /** Called by a display's own menu. */
    public static void setSubtitleSize(AppearanceSettings.SubtitleSize subtitleSize) {
        settings.setSubtitleSize(subtitleSize);
    }

    /** see AppearanceSettings#shareDevice(). */
    public static String shareDevice() {
        return settings.shareDevice();
    }

    /** Called by the share screen, when the user settles on a device. */
    public static void setShareDevice(String device) {
        // null becomes an empty string here as well, meaning the default input.
        settings.setShareDevice(device == null ? "" : device);
    }
}
