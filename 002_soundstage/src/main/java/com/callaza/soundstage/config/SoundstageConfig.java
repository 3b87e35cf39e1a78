package com.callaza.soundstage.config;

import com.callaza.soundstage.core.UrlPolicy;

import java.util.List;

/**
 * The one place the mod reads configuration from. The values come from the installed
 * {@link SoundstageSettings}; until one is installed, the settings' defaults apply.
 */
public final class SoundstageConfig {

    private SoundstageConfig() {
    }

    /** Fallback used before {@link #install} runs: the settings' defaults. */
    private static final SoundstageSettings DEFAULTS = new SoundstageSettings() {
    };

    /**
     * volatile, so an install on one thread is visible to readers on other threads.
     */
    private static volatile SoundstageSettings settings = DEFAULTS;

    /** Pins the active settings. {@code null} restores defaults. */
    public static void install(SoundstageSettings platformSettings) {
        settings = platformSettings == null ? DEFAULTS : platformSettings;
    }

    /** The active settings; {@code SoundstageConfig} methods are the normal read path. */
    public static SoundstageSettings settings() {
        return settings;
    }

    /**
     * These three fields are read and written only inside the synchronized filter(). The cache
     * starts as a policy built from two empty lists.
     */
    private static UrlPolicy filterCache = UrlPolicy.of(List.of(), List.of());
    /**
     * A null starting source means the first call always builds a policy.
     */
    private static List<? extends String> allowSource = null;
    private static List<? extends String> denySource = null;

    /** Rebuilds the URL policy only when the configured pattern lists change. */
    private static synchronized UrlPolicy filter() {
        List<? extends String> allow = settings.urlAllowPatterns();
        List<? extends String> deny = settings.urlDenyPatterns();
        // The lists are compared by identity, not by equals. A settings object that returns the
        // same list instances while nothing changes avoids a rebuild, and any new instance, even
        // one with equal contents, triggers one.
        if (allow != allowSource || deny != denySource) {
            filterCache = UrlPolicy.of(allow, deny);
            allowSource = allow;
            denySource = deny;
        }
        return filterCache;
    }

    /** Returns true if the url is allowed by the allow/deny patterns. */
    public static boolean isUrlAllowed(String url) {
        return filter().allows(url);
    }

    public static boolean enableYoutube() {
        return settings.enableYoutube();
    }

    public static boolean enableSoundCloud() {
        return settings.enableSoundCloud();
    }

    public static boolean enableBandcamp() {
        return settings.enableBandcamp();
    }

    public static boolean enableVimeo() {
        return settings.enableVimeo();
    }

    public static boolean enableTwitch() {
        return settings.enableTwitch();
    }

    public static boolean enableHttp() {
        return settings.enableHttp();
    }

    public static boolean allowPrivateNetworkHosts() {
        return settings.allowPrivateNetworkHosts();
    }

    public static int maxPlaylistTracks() {
        return settings.maxPlaylistTracks();
    }

    public static int maxQueueSize() {
        return settings.maxQueueSize();
    }

    public static int maxPlayingReceivers() {
        return settings.maxPlayingReceivers();
    }

    public static boolean enableLiveInput() {
        return settings.enableLiveInput();
    }

    public static boolean enableVideo() {
        return settings.enableVideo();
    }

    public static boolean enableMediaFolder() {
        return settings.enableMediaFolder();
    }

    public static String ffmpegPath() {
        return settings.ffmpegPath();
    }

    public static boolean downloadFfmpeg() {
        return settings.downloadFfmpeg();
    }

    public static int maxVideoHeight() {
        return settings.maxVideoHeight();
    }

    public static boolean allowYoutubeSearch() {
        return settings.allowYoutubeSearch();
    }

    public static String getOauthRefreshToken() {
        return settings.oauthRefreshToken();
    }

    public static String getPoToken() {
        return settings.poToken();
    }

    public static String getVisitorData() {
        return settings.visitorData();
    }

    /** Stores a new YouTube OAuth refresh token in the active settings. */
    public static void setOauthRefreshToken(String token) {
        settings.setOauthRefreshToken(token);
    }

    /** Kept for existing call sites; does nothing. */
    public static void load() {
    }
}
