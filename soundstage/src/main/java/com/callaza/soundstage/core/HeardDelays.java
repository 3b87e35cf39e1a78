package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * Immutable map from group sample to delay.
 * {@code -Infinity} means the delay is not known there.
 */
public final class HeardDelays {

    /**
     * Returned for group samples before the first stretch, and for every sample when there are no
     * stretches.
     */
    public static final double UNKNOWN = Double.NEGATIVE_INFINITY;

    private final double[] fromSamples;
    private final double[] delays;

    HeardDelays(double[] fromSamples, double[] delays) {
        // Checked only when assertions are enabled. The arrays are kept as passed; HandedFrameMap
        // builds fresh ones for each instance.
        assert ascending(fromSamples) : "stretches out of order: " + Arrays.toString(fromSamples);
        this.fromSamples = fromSamples;
        this.delays = delays;
    }

    private static boolean ascending(double[] values) {
        for (int i = 1; i < values.length; i++) {
            if (values[i] < values[i - 1]) {
                return false;
            }
        }
        return true;
    }

    // Resolves a group sample to the stretch it lies in.
    public double delayAt(double groupSample) {
        // binarySearch needs ascending input and may return any one of several equal entries,
        // hence the walk forward below.
        int at = Arrays.binarySearch(fromSamples, groupSample);
        int index;
        if (at >= 0) {
            // Search to the LAST duplicate: zero-width stretches can share a start, and a
            // boundary belongs to the last stretch that starts at it.
            index = at;
            while (index + 1 < fromSamples.length && fromSamples[index + 1] == groupSample) {
                index++;
            }
        } else {
            // Example: starts {0, 960, 1920} and 1000 give at = -3, index 1. A sample below 0
            // gives index -1.
            index = -at - 2; // the stretch floor() lands in
        }
        // Before the oldest retained stretch the delay is unknown.
        return index < 0 ? HeardDelays.UNKNOWN : delays[index];
    }

    /** Stretch count; bounded by {@link HandedFrameMap#MAX_STRETCHES}. */
    public int stretches() {
        return delays.length;
    }
}
