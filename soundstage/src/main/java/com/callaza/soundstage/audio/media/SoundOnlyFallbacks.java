package com.callaza.soundstage.audio.media;

/**
 * Where word that a track was played without its picture is handed off.
 * <p>
 * A video track that cannot show its picture plays on with sound only; this
 * reports that to a listener, if one is set. Reports come from the audio thread.
 */
public final class SoundOnlyFallbacks {

    private SoundOnlyFallbacks() {
    }

    /** The one listener, or null when nobody listens. */
    public static volatile Listener listener;

    static void report(String identifier, String reason) {
        // The volatile field is read once, so a listener cleared after the null check is never
        // called as null.
        Listener heard = listener;
        if (heard == null) {
            return;
        }
        try {
            heard.playedWithSoundOnly(identifier, reason);
        } catch (RuntimeException ignored) {
            // A broken listener forfeits its announcement; the audio plays on.
        }
    }

    @FunctionalInterface
    public interface Listener {
        void playedWithSoundOnly(String identifier, String reason);
    }
}
