package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.CueTrack;
import com.callaza.soundstage.core.video.SubtitleChoice;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The subtitle tracks a playback offers, as options to pick from.
 */
public interface SubtitleSource {

    /**
     * The key of each option is what autoKey returns and what start takes.
     */
    List<SubtitleChoice.Option> options();

    /**
     * The key of the option to pick on its own for {@code language},
     * or null when there is none.
     */
    @Nullable
    String autoKey(@Nullable String language);

    /**
     * Loads the cues of the option with {@code key} in the background and hands
     * them to {@code deliver}, unless {@code wanted} says they are no longer asked for.
     */
    void start(String key, Consumer<CueTrack> deliver, BooleanSupplier wanted);
}
