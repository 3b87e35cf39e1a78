package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Geometry for speaker precedence. No caps are imposed: every speaker is kept, only
 * the order changes. Tie order is the caller's order.
 */
public final class SpeakerPriority {

    private SpeakerPriority() {}

    /**
     * Order {@code speakers} nearest-first to the listener anchor; precedence is
     * a presentation order and never a cap. Returns a NEW list (input untouched)
     * of every speaker. Fewer than two speakers returns the input unchanged (no
     * re-sort needed). Ties keep the input order (stable sort).
     */
    public static List<SpeakerId> nearestFirst(List<SpeakerId> speakers, double listenerX, double listenerY, double listenerZ) {
        // Returns the same list instance, not a copy, for zero or one speaker.
        if (speakers.size() < 2) return speakers;
        List<SpeakerId> ordered = new ArrayList<>(speakers);
        // List.sort is stable, so speakers at equal distance keep their input order.
        ordered.sort(Comparator.comparingDouble(s -> distanceSquared(s, listenerX, listenerY, listenerZ)));
        return ordered;
    }

    /** Squared distance to a speaker's centre - comparable ordering without a sqrt. */
    public static double distanceSquared(SpeakerId speaker, double listenerX, double listenerY, double listenerZ) {
        // Adding 0.5 measures to the block centre. A speaker at x=3 is treated as being at 3.5.
        double dx = speaker.x() + 0.5 - listenerX;
        double dy = speaker.y() + 0.5 - listenerY;
        double dz = speaker.z() + 0.5 - listenerZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
