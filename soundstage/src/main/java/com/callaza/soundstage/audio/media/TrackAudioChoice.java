package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.core.video.AudioChoice;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Which audio track of a track plays: chosen from the tracks offered by the language asked for
 * and the track chosen for this identifier.
 */
final class TrackAudioChoice {
    private final String identifier;
    private volatile SoundChoices host;
    private List<AudioChoice.Entry> entries;
    private String key;

    TrackAudioChoice(String identifier) {
        this.identifier = identifier;
    }

    void host(@Nullable SoundChoices host) {
        this.host = host;
    }

    /** Whether anyone has any reason to want another track: a language, or one track by name. */
    boolean wanted() {
        // host is read once, so a host(null) in between cannot split the null check from the
        // calls.
        SoundChoices told = host;
        return told != null && (told.language() != null || told.trackChoice(identifier) != null);
    }

    /** Takes the tracks offered and returns the key chosen among them. */
    String begin(List<AudioChoice.Entry> offered) {
        SoundChoices told = host;
        String resolved;
        synchronized (this) {
            // The list is copied, so later changes to the caller's list do not reach entries.
            entries = List.copyOf(offered);
            key = AudioChoice.resolve(
                    entries, told == null ? null : told.language(), told == null ? null : told.trackChoice(identifier));
            resolved = key;
        }
        // offered() is called outside the lock, so SoundChoices never runs while this monitor is
        // held.
        if (told != null)
            told.offered();
        return resolved;
    }

    /** Chooses again; true when the choice changed. */
    boolean reapply() {
        SoundChoices told = host;
        synchronized (this) {
            // Before begin, after withdraw, or with no host, there is nothing to choose again.
            if (entries == null || told == null)
                return false;
            String before = key;
            key = AudioChoice.resolve(entries, told.language(), told.trackChoice(identifier));
            // Objects.equals is used because either key may be null.
            return !Objects.equals(before, key);
        }
    }

    /** Forgets the tracks offered and the choice. */
    void withdraw() {
        synchronized (this) {
            entries = null;
            key = null;
        }
        SoundChoices told = host;
        if (told != null)
            told.offered();
    }

    @Nullable
    synchronized List<AudioChoice.Entry> entries() {
        return entries;
    }

    @Nullable
    synchronized String key() {
        return key;
    }
}
