package com.callaza.soundstage.core;

import java.util.List;

/** Audio-source settings: the YouTube OAuth credential, the client rotation, and per-provider toggles. */
public interface AudioSourceSettings {

    /** YouTube OAuth refresh token; empty disables OAuth. */
    default String oauthRefreshToken() {
        // The registry also treats null as empty.
        return "";
    }

    /** YouTube proof-of-origin token (PoToken) paired with {@link #visitorData()}; empty by default. */
    default String poToken() {
        return "";
    }

    /** The visitor-data string tied to {@link #poToken()}. Both or neither. */
    default String visitorData() {
        // When only one of the pair is non-empty, the registry applies neither.
        return "";
    }

    /** Allows YouTube search ({@code ytsearch:}) through the YouTube source. On by default. */
    default boolean allowYoutubeSearch() {
        return true;
    }

    /**
     * Ordered YouTube client rotation, by class name (without package).
     * Only clients the bundled youtube-source actually ships resolve; the
     * rest are skipped with a warning. {@code IosWithThumbnail} is honored by
     * a compatible source class with a fallback search parser.
     */
    default List<String> youtubeClients() {
        // A null or empty list from an override also falls back to DEFAULT_YOUTUBE_CLIENTS in the
        // registry.
        return DEFAULT_YOUTUBE_CLIENTS;
    }

    /** The default client rotation. */
    List<String> DEFAULT_YOUTUBE_CLIENTS = List.of(
            "IosWithThumbnail", "AndroidWithThumbnail", "AndroidVrWithThumbnail",
            "MusicWithThumbnail", "WebWithThumbnail");

    /**
     * When false, the registry's Result carries a null YouTube source.
     */
    default boolean enableYoutube() {
        return true;
    }

    default boolean enableSoundCloud() {
        return true;
    }

    default boolean enableBandcamp() {
        return true;
    }

    default boolean enableVimeo() {
        return true;
    }

    default boolean enableTwitch() {
        return true;
    }

    /** Direct HTTP streams. Off by default. */
    default boolean enableHttp() {
        // When on, two HTTP sources are registered.
        return false;
    }

    /**
     * Whether direct links may name private networks (LAN, loopback,
     * link-local). Off by default.
     */
    default boolean allowPrivateNetworkHosts() {
        // Checked per resolved address, and only for the direct-link HTTP source; the other HTTP
        // source stays public-only.
        return false;
    }
}
