package com.callaza.soundstage.audio.video;

import org.jetbrains.annotations.Nullable;

/**
 * A track that can play a picture to a {@link VideoSink} along with its sound,
 * and falls back to its plain audio playback when it cannot.
 */
public interface VideoCapableTrack {

    /**
     * The sink to play the picture to, or {@code null} for none.
     */
    void setVideoSink(@Nullable VideoSink sink);

    /**
     * How tall the picture is wanted.
     */
    default void setTargetHeight(int height) {
    }

    /**
     * Whether a surround stream is still pending for this track.
     */
    default boolean surroundPending() {
        // By default a track has no surround stream, so none is ever pending.
        return false;
    }
}
