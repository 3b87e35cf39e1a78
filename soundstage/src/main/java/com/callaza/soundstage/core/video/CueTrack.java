package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One published set of subtitle cues. Immutable, so it can be handed to other threads through a
 * volatile field, and sorted by start time, because readers walk it forward and stop at the first
 * cue that starts too late.
 */
public record CueTrack(List<SubtitleCue> cues) {

    /** No cues: what a video without usable captions has. */
    public static final CueTrack EMPTY = new CueTrack(List.of());

    public CueTrack {
        // A copy, so later changes to the caller's list never reach readers. The sort is stable:
        // cues starting together keep their order.
        List<SubtitleCue> sorted = new ArrayList<>(cues == null ? List.of() : cues);
        sorted.sort(Comparator.comparingLong(SubtitleCue::startMs));
        cues = List.copyOf(sorted);
    }
}
