package com.callaza.soundstage.config;

import com.callaza.soundstage.core.AudioSourceSettings;

import java.util.List;

/**
 * Every values-only knob Soundstage exposes, beyond the
 * {@link AudioSourceSettings} source toggles.
 *
 * <p>Every method has a default so the default instance is a complete settings
 * object. Supplied sources therefore implement only the knobs they care about;
 * the defaults below are the config defaults. The names match Soundstage's
 * config keys.
 */
public interface SoundstageSettings extends AudioSourceSettings {
    /**
     * Persists a freshly obtained refresh token. A no-op for supplied sources.
     */
    default void setOauthRefreshToken(String token) {
    }

    /** Regex allow-list applied to the requested URL before resolution. */
    default List<String> urlAllowPatterns() {
        // Empty allow and deny lists together accept every URL. An empty allow-list defers to
        // deny, and an empty deny-list refuses nothing.
        return List.of();
    }

    /** Regex deny-list applied to the requested URL before resolution. */
    default List<String> urlDenyPatterns() {
        return List.of();
    }

    /** Cap on how many tracks one playlist link may enqueue. */
    default int maxPlaylistTracks() {
        // Also the config default, so it must stay within the spec's 1..1000 range.
        return 25;
    }

    /** Cap on a single receiver's queue length. */
    default int maxQueueSize() {
        // Must stay within the spec's 1..10000 range.
        return 100;
    }

    /**
     * Cap on how many receivers may be playing at once, server-wide.
     *
     * <p>0 means no limit.
     */
    default int maxPlayingReceivers() {
        // Must stay within 0..1024. Returning 0 lifts the cap entirely.
        return 16;
    }

    /** Whether players may share audio from their own machine through a receiver. */
    default boolean enableLiveInput() {
        return true;
    }

    /** Whether the server makes video for screens at all. */
    default boolean enableVideo() {
        return true;
    }

    /**
     * Whether {@code media:} may play files from the server's soundstage-media
     * folder.
     */
    default boolean enableMediaFolder() {
        return true;
    }

    /** The ffmpeg program (a name on the PATH, or a path); ffprobe beside it. */
    default String ffmpegPath() {
        // The download option only applies while ffmpegPath is exactly this value, so changing it
        // changes when a download can happen.
        return "ffmpeg";
    }

    /**
     * Whether Soundstage may download ffmpeg itself when {@link #ffmpegPath()}
     * is {@code "ffmpeg"} and no ffmpeg runs from the PATH. Off by default: it
     * means this server downloads and executes a program from the internet.
     */
    default boolean downloadFfmpeg() {
        return false;
    }

    /**
     * The tallest picture, in lines, the server will send. Every client decodes
     * it on its own processor, so taller costs every viewer more.
     */
    default int maxVideoHeight() {
        // Must stay within the spec's 144..1080 range.
        return 480;
    }
}
