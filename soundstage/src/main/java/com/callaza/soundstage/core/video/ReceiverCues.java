package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver-side subtitle state: the held cues and the generation that stamped them. Display is
 * positional: the cue whose window covers the shown frame's timestamp is the active one.
 *
 * <p>{@link #MAX_HELD_CUES} bounds how many cues are held; the oldest are dropped first. A packet
 * of a different generation replaces everything held.
 */
public final class ReceiverCues {

    /** Upper bound on held cues. */
    public static final int MAX_HELD_CUES = 500;

    /**
     * The sentinel means any first packet with another generation resets the state. One stamped
     * MIN_VALUE finds the list empty anyway.
     */
    private int generation = Integer.MIN_VALUE;
    private final List<SubtitleCue> cues = new ArrayList<>();

    /**
     * Applies one cue packet. A packet with a generation other than the current one switches to it
     * and discards the held cues; otherwise {@code clear} empties the held set first. The packet's
     * cues are then appended.
     */
    public void apply(int packetGeneration, boolean clear, List<SubtitleCue> packetCues) {
        // Any differing generation replaces the cues, older or newer; generations are never
        // ordered.
        if (packetGeneration != generation) {
            generation = packetGeneration;
            cues.clear();
        } else if (clear) {
            cues.clear();
        }
        for (SubtitleCue cue : packetCues) {
            // Evicts the earliest appended cue, so the list never exceeds MAX_HELD_CUES.
            if (cues.size() >= MAX_HELD_CUES) cues.remove(0);
            cues.add(cue);
        }
    }

    /** Current generation, or {@code Integer.MIN_VALUE} before the first packet. */
    public int generation() {
        return generation;
    }

    /** The {@link SubtitleCue#startMs() startMs} of the newest cue active at {@code trackMillis}, or
     *  null when none is active. */
    public Long startAt(long trackMillis) {
        SubtitleCue active = active(trackMillis);
        return active == null ? null : active.startMs();
    }

    /** The text to draw for the frame stamped {@code trackMillis}, or null when none is due. */
    public String activeText(long trackMillis) {
        SubtitleCue active = active(trackMillis);
        return active == null ? null : active.visibleText(trackMillis);
    }

    /**
     * The latest-starting held cue whose window covers {@code trackMillis}, or null. On equal starts
     * the later-held cue wins.
     */
    private SubtitleCue active(long trackMillis) {
        SubtitleCue best = null;
        for (SubtitleCue cue : cues) {
            // Using >= lets the later-held cue win on equal starts. This is a linear scan over at
            // most 500 cues per call.
            if (cue.containsMillis(trackMillis) && (best == null || cue.startMs() >= best.startMs())) {
                best = cue;
            }
        }
        return best;
    }

    public int size() {
        return cues.size();
    }
}
