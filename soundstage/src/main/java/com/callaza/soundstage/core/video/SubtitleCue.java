package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * One timed subtitle, ready for display.
 *
 * <p>{@code reveals} carries a karaoke line's progressive build: each entry says "once playback
 * reaches time T, show the first N characters of the text". Plain cues leave it empty and show
 * their text whole.
 */
public record SubtitleCue(long startMs, long endMs, String text, List<SubtitleCue.Reveal> reveals) {

    /**
     * Reveals past this count are cut by the constructor; the first 64 in list order are kept.
     */
    public static final int MAX_REVEALS = 64;

    /** A karaoke reveal: at {@code atMillis}, the first {@code length} characters are shown. */
    public record Reveal(long atMillis, int length) {}

    public SubtitleCue {
        // Null becomes an empty list, and the immutable copy means later changes to the caller's
        // list never reach the cue.
        reveals = reveals == null ? List.of()
                : List.copyOf(reveals.size() > MAX_REVEALS ? reveals.subList(0, MAX_REVEALS) : reveals);
    }

    /** A cue without karaoke reveals. */
    public SubtitleCue(long startMs, long endMs, String text) {
        this(startMs, endMs, text, List.of());
    }

    public boolean containsMillis(long timeMs) {
        // Half-open range: a cue ending at 5000 does not contain 5000, so back-to-back cues never
        // both match one instant.
        return timeMs >= startMs && timeMs < endMs;
    }

    /**
     * The portion of the text to display at {@code timeMs}. Without reveals this is the whole
     * text, so callers need not care whether a track is karaoke.
     */
    public String visibleText(long timeMs) {
        if (reveals.isEmpty()) {
            return text;
        }
        // The first reveal's length applies even before its time, so a karaoke line shows at least
        // that much from the cue's start.
        int length = reveals.get(0).length();
        for (Reveal reveal : reveals) {
            if (reveal.atMillis() <= timeMs) {
                // Takes the maximum over every reached reveal, so the order of the list does not
                // matter.
                length = Math.max(length, reveal.length());
            }
        }
        // The length is clamped to [0, text length]; a reveal of 40 on a 25-character text shows
        // all 25.
        return text.substring(0, Math.max(0, Math.min(length, text.length()))).strip();
    }

    public SubtitleCue shifted(long offsetMillis) {
        List<Reveal> moved = new ArrayList<>(reveals.size());
        for (Reveal reveal : reveals) {
            moved.add(new Reveal(reveal.atMillis() + offsetMillis, reveal.length()));
        }
        return new SubtitleCue(startMs + offsetMillis, endMs + offsetMillis, text, moved);
    }

    /**
     * The same cue with its text transformed. Reveal lengths are rewritten against the new text by
     * transforming each revealed prefix of the original; a reveal whose transformed prefix does not
     * start the new text is dropped. A null or empty result drops the cue.
     */
    public SubtitleCue mapText(UnaryOperator<String> transform) {
        String mapped = transform.apply(text);
        if (mapped == null || mapped.isEmpty()) {
            return null;
        }
        List<Reveal> kept = new ArrayList<>(reveals.size());
        for (Reveal reveal : reveals) {
            // Each revealed prefix goes through the same transform so its length is measured in
            // the mapped text; uppercasing "hello " keeps length 6.
            String shown = transform.apply(text.substring(0, Math.max(0, Math.min(reveal.length(), text.length()))));
            if (shown != null && mapped.startsWith(shown)) {
                kept.add(new Reveal(reveal.atMillis(), shown.length()));
            }
        }
        return new SubtitleCue(startMs, endMs, mapped, kept);
    }
}
