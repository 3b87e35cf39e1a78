/*
 * Gives the rest of the program static access to server-wide settings through whichever
 * SoundstageSettings object was last installed, with an all-defaults instance in place until then.
 * Each getter delegates to the installed object at call time, so a new install takes effect on the
 * next call. URL checks go through a compiled UrlPolicy that is cached and rebuilt only when the
 * pattern lists returned by the settings are different list objects from those it was built from.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.UrlPolicy;

import java.util.List;

/** Static facade over the installed {@link SoundstageSettings}. */
public final class SoundstageConfig {
    private SoundstageConfig() { }

    /** Defaults used when no host has installed any. */
    private static final SoundstageSettings DEFAULTS = new SoundstageSettings() { };

    /**
     * Volatile, so settings installed on one thread are seen by getters running on other threads.
     */
    private static volatile SoundstageSettings settings = DEFAULTS;

    public static void install(SoundstageSettings platformSettings) {
        // Null falls back to the defaults, so getters never have to deal with a null settings
        // object.
        settings = platformSettings == null ? DEFAULTS : platformSettings;
    }

    /** The installed settings. */
    public static SoundstageSettings settings() { return settings; }

    /** The compiled URL filter, rebuilt only when the pattern lists change. */
    private static UrlPolicy filterCache = UrlPolicy.of(java.util.List.of(), java.util.List.of());
    /**
     * The list objects the cached policy was built from. They start null, so the first call that
     * gets non-null lists compiles the policy; if both lists came back null, the empty starting
     * policy would be kept.
     */
    private static java.util.List<? extends String> allowSource;
    private static java.util.List<? extends String> denySource;

    /**
     * Synchronized so that the cached policy and its two source fields are checked and replaced
     * together.
     */
    private static synchronized UrlPolicy filter() {
        java.util.List<? extends String> allow = settings.urlAllowPatterns();
        java.util.List<? extends String> deny = settings.urlDenyPatterns();
        // Compared by reference, not by contents. The same list objects reuse the cached policy,
        // while any new list object triggers a recompile, even one with equal entries.
        if (allow != allowSource || deny != denySource) {
            filterCache = UrlPolicy.of(allow, deny);
            allowSource = allow;
            denySource = deny;
        }
        return filterCache;
    }
    /**
     * Each check first refreshes the cached policy if the pattern lists changed, then matches the
     * URL against it.
     */
    public static boolean isUrlAllowed(String url) { return filter().allows(url); }

    public static boolean enableYoutube() { return settings.enableYoutube(); }
    public static boolean enableSoundCloud() { return settings.enableSoundCloud(); }
    public static boolean enableBandcamp() { return settings.enableBandcamp(); }
    public static boolean enableVimeo() { return settings.enableVimeo(); }
    public static boolean enableTwitch() { return settings.enableTwitch(); }
    public static boolean enableHttp() { return settings.enableHttp(); }
    public static boolean allowPrivateNetworkHosts() { return settings.allowPrivateNetworkHosts(); }
    public static int maxPlaylistTracks() { return settings.maxPlaylistTracks(); }
    public static int maxQueueSize() { return settings.maxQueueSize(); }
    public static int maxPlayingReceivers() { return settings.maxPlayingReceivers(); }
    public static boolean enableLiveInput() { return settings.enableLiveInput(); }
    public static boolean enableVideo() { return settings.enableVideo(); }
    public static boolean enableMediaFolder() { return settings.enableMediaFolder(); }
    public static String ffmpegPath() { return settings.ffmpegPath(); }
    public static boolean downloadFfmpeg() { return settings.downloadFfmpeg(); }
    public static int maxVideoHeight() { return settings.maxVideoHeight(); }
    public static int maxPicturesEncoding() { return settings.maxPicturesEncoding(); }
    public static int imageDisplaySeconds() { return settings.imageDisplaySeconds(); }
    public static boolean allowYoutubeSearch() { return settings.allowYoutubeSearch(); }

    public static String getOauthRefreshToken() { return settings.oauthRefreshToken(); }
    public static String getPoToken() { return settings.poToken(); }
    public static String getVisitorData() { return settings.visitorData(); }
    /**
     * Forwards to the installed settings; while the defaults are installed, the interface's no-op
     * default discards the token.
     */
    public static void setOauthRefreshToken(String token) { settings.setOauthRefreshToken(token); }

    /** Does nothing. */
    public static void load() { }

}
