package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.SurroundBuffer;
import com.callaza.soundstage.core.video.VideoAccessUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Consumer of a {@link VideoCapableTrack}'s video lane. {@link #begin}/{@link #end} bound
 * one open-lane → close-lane cycle.
 */
public interface VideoSink {
    /**
     * The lane is up; {@code positionMs} is its start position.
     */
    void begin(int width, long positionMs);
    
    /** One video access unit. */
    void accept(int trackId, long timestampMs, VideoAccessUnit unit);
    
    /** The lane closed. */
    void end(int trackId);
    
    /** Player is gone for good — release buffers. */
    default void abandon() { }
    
    /**
     * Whether this sink's consumer has any screen block.
     */
    default boolean hasScreens() { return true; }
    
    /**
     * Whether to produce the picture at all.
     */
    default boolean wantsPicture() { return true; }
    
    /**
     * Take one of the consumer's picture places, or refuse if none is free.
     */
    default boolean takePicturePlace() { return true; }
    
    /** Return this sink's picture place. */
    default void releasePicturePlace() { }
    
    /** The step last remembered for this consumer. */
    default int rememberedStep() { return 0; }
    
    /** A new step was chosen. */
    default void stepped(int height) { }
    
    /** The surround buffer, or {@code null} if there is none. */
    default SurroundBuffer surround() { return null; }
    
    /** Decoded subtitle cues for this lane. */
    default void subtitles(CueTrack cues) { }
    
    /**
     * The player's own language, for auto-subtitling, or {@code null} if unknown.
     */
    @Nullable
    default String playerLanguage() { return null; }
    
    /**
     * Start the source's automatic subtitle track for the player's language, if it has one.
     */
    default void subtitleSource(SubtitleSource source) {
        // The player's language may be null here and is passed to the source unchanged.
        String key = source.autoKey(playerLanguage());
        // A null key means the source has no automatic track for that language, so nothing starts.
        // Otherwise cues go to this sink's subtitles(), and the last argument always answers true.
        if (key != null) source.start(key, this::subtitles, () -> true);
    }
}
