package com.callaza.soundstage.config;

import com.callaza.soundstage.core.AudioSourceSettings;

import java.util.List;

/**
 * Server-wide settings; a platform installs its implementation via
 * {@link SoundstageConfig#install}.
 */
public interface SoundstageSettings extends AudioSourceSettings {
    /** Persists a YouTube OAuth refresh token. Default no-op. */
    default void setOauthRefreshToken(String token) { }

    /* URL filters */
    default List<String> urlAllowPatterns() { return List.of(); }
    /**
     * Both pattern lists are empty by default, so no URL is filtered out until one is configured.
     */
    default List<String> urlDenyPatterns() { return List.of(); }

    /* Bounds on queues and on how many receivers may play at once. */
    default int maxPlaylistTracks() { return 25; }
    /**
     * These defaults also serve as the spec's defaults and must stay within its ranges: 25 in
     * 1–1000, 100 in 1–10,000 and 16 in 0–1024.
     */
    default int maxQueueSize() { return 100; }
    default int maxPlayingReceivers() { return 16; }

    /** Whether players may share their own computer's audio, locks permitting. */
    default boolean enableLiveInput() { return true; }

    default boolean enableVideo() { return true; }
    default boolean enableMediaFolder() { return true; }
    default String ffmpegPath() { return "ffmpeg"; }
    /** Let Soundstage download ffmpeg when this server has none; off by default. */
    default boolean downloadFfmpeg() { return false; }
    /**
     * 1080 is also the spec's upper bound for this setting.
     */
    default int maxVideoHeight() { return 1080; }
    /**
     * In the spec's range, 0 means no fixed cap on receivers showing video.
     */
    default int maxPicturesEncoding() { return 0; }
    default int imageDisplaySeconds() { return 10; }
}
