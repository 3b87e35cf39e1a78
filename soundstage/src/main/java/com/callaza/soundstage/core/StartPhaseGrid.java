package com.callaza.soundstage.core;

/**
 * Snaps exact sequence values onto one shared grid. The first value latches the origin (its
 * rounded sequence and exact value); every later value is placed at the origin's sequence plus
 * its rounded distance from the origin's exact value, so all anchors keep the first one's phase.
 */
public final class StartPhaseGrid {
    private boolean set;
    private double originFrac;
    private long originSeq;

    /**
     * Synchronized, so only one caller latches the origin and all later calls see it.
     */
    public synchronized long anchorFor(double designedExact) {
        if (!set) {
            originSeq = Math.round(designedExact);
            originFrac = designedExact;
            set = true;
            return originSeq;
        }
        // Example: the first value 100.6 latches seq 101. A later 102.2 maps to 101 + round(1.6) =
        // 103, not round(102.2) = 102, keeping the first value's phase.
        return originSeq + Math.round(designedExact - originFrac);
    }

    /** Forgets the origin so the next call latches a new one. */
    public synchronized void reset() {
        set = false;
    }
}
