package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.PictureSize;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Opt-in mixin for a track that can deliver video out-of-band to a {@link VideoSink}.
 */
public interface VideoCapableTrack {
    /**
     * Attach a sink for this track's video, or {@code null} to detach.
     */
    void setVideoSink(@Nullable VideoSink sink);

    /**
     * Steer the picture composed for this track's frames. Tracks that never compose a picture ignore it.
     */
    default void setPictureTarget(PictureSize.Target target) {}

    /**
     * True while this track has surround audio still pending.
     */
    default boolean surroundPending() {
        // Default for tracks that carry no surround audio. A sink need not wait on them.
        return false;
    }
    
    /**
     * True when this track shows a still picture rather than moving video.
     */
    default boolean isStill() {
        // Default is moving video. Only tracks that show a still picture override this.
        return false;
    }
    
    /**
     * How the picture must be retaken after a sound-choice change.
     */
    enum PictureRetake {
        /** Nothing to retake. */
        NONE,
        /** Seek the picture to the current position. */
        SEEK,
        /** Reopen the picture. */
        REPLAY
    }
    
    /** How a sound-choice change should be answered for the current open. See {@link PictureRetake}. */
    default PictureRetake pictureRetake() {
        // Tracks without sound choices never need the picture retaken after a change, so the
        // default asks for nothing.
        return PictureRetake.NONE;
    }
    
    /**
     * Where sound-language choices are decided, or {@code null} to detach.
     */
    default void setSoundChoices(@Nullable SoundChoices choices) { }
    
    /**
     * The audio languages on offer, or null until known.
     */
    @Nullable
    default List<AudioChoice.Entry> audioEntries() { return null; }
    
    /** The key that {@link #audioEntries} belong to, or null. */
    @Nullable
    default String audioKey() { return null; }
    
    /** Apply the chosen audio track; returns how the picture must be retaken. */
    default PictureRetake applyAudio() { return PictureRetake.NONE; }
}
