package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio-level continuity checks. */
public final class AudioContinuity {

    /** A window whose peak falls below this fraction of the stream's median is part of a dropout. */
    public static final double DROPOUT_FRACTION = 0.10;

    private AudioContinuity() { }

    /** Returns the number of low-energy windows after the stream's opening level is established. */
    public static int countDropouts(short[] samples, int windowLength) {
        return countDropouts(samples, windowLength, -1, -1);
    }

    /** Counts dropouts, exempting windows whose middle sample falls in the given sample region. */
    public static int countDropouts(short[] samples, int windowLength, int exemptFromSample, int exemptToSample) {
        // A null recording or a non-positive window length counts no dropouts.
        if (samples == null || windowLength <= 0) {
            return 0;
        }
        // A trailing partial window is ignored.
        int windows = samples.length / windowLength;
        // Fewer than three windows give no usable median, so nothing is counted.
        if (windows < 3) {
            return 0;
        }
        double[] peaks = new double[windows];
        for (int w = 0; w < windows; w++) {
            int peak = 0;
            for (int i = w * windowLength, end = i + windowLength; i < end; i++) {
                // Math.abs works on the int-promoted sample, so -32768 yields 32768 without
                // overflow.
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            peaks[w] = peak;
        }

        double median = median(peaks);
        // An all-silent recording has a zero median and counts no dropouts.
        if (median <= 0) {
            return 0;
        }

        // Opening windows at or below half the median are lead-in, not dropouts; the first window
        // past them is above that level, so counting starts after it.
        int start = 0;
        while (start < windows && peaks[start] <= median * 0.5) {
            start++;
        }

        int dropouts = 0;
        for (int w = start + 1; w < windows; w++) {
            int midSample = w * windowLength + windowLength / 2;
            // A negative exemptFromSample disables the exemption; a window is judged by its middle
            // sample.
            if (exemptFromSample >= 0 && midSample >= exemptFromSample && midSample < exemptToSample) {
                continue;
            }
            // E.g. with a median peak of 10 000, a window peaking under 1 000 counts.
            if (peaks[w] < median * DROPOUT_FRACTION) {
                dropouts++;
            }
        }
        return dropouts;
    }

    /** Pause-aware dropout count plus each planned pause's measured resume latency. */
    public record PauseAwareResult(int dropouts, int[] resumeLatencySamples) { }

    /**
     * Counts dropouts while treating silence from a planned pause's start until its audio resumes as expected.
     * <p>
     * The median is taken only from windows outside the pauses and their resume allowance. Each pause's resume
     * latency is returned, or -1 when its audio did not resume within the allowance.
     *
     * @param maxResumeLatencySamples the largest resume latency accepted as part of a pause's excuse
     */
    public static PauseAwareResult countDropoutsAcrossPauses(short[] samples, int windowLength,
                                                             int[][] pauses, int maxResumeLatencySamples,
                                                             int exemptFromSample, int exemptToSample) {
        // Every latency starts at -1 and is returned as such on any early exit.
        int[] latencies = new int[pauses == null ? 0 : pauses.length];
        Arrays.fill(latencies, -1);
        if (samples == null || windowLength <= 0) {
            return new PauseAwareResult(0, latencies);
        }
        int windows = samples.length / windowLength;
        if (windows < 3) {
            return new PauseAwareResult(0, latencies);
        }
        double[] peaks = new double[windows];
        boolean[] duringPause = new boolean[windows];
        List<Double> canonicalPeaks = new ArrayList<>();
        for (int w = 0; w < windows; w++) {
            int peak = 0;
            for (int i = w * windowLength, end = i + windowLength; i < end; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            peaks[w] = peak;
            int midSample = w * windowLength + windowLength / 2;
            if (pauses != null) {
                for (int[] pause : pauses) {
                    // Windows from a pause's start through its resume allowance stay out of the
                    // median, so planned silence cannot drag it down.
                    if (midSample >= pause[0] && midSample < pause[1] + maxResumeLatencySamples) {
                        duringPause[w] = true;
                    }
                }
            }
            if (!duringPause[w]) {
                canonicalPeaks.add((double) peak);
            }
        }
        // Fewer than three windows outside the pauses give no usable median.
        if (canonicalPeaks.size() < 3) {
            return new PauseAwareResult(0, latencies);
        }
        double median = median(canonicalPeaks.stream().mapToDouble(Double::doubleValue).toArray());
        if (median <= 0) {
            return new PauseAwareResult(0, latencies);
        }

        boolean[] exempt = new boolean[windows];
        if (pauses != null) {
            for (int p = 0; p < pauses.length; p++) {
                int resumeWindow = -1;
                // Searches from the window holding the pause end up to the allowance past it;
                // resumption is the first window reaching half the median.
                for (int w = Math.max(0, pauses[p][1] / windowLength);
                     w < windows && w * windowLength - pauses[p][1] <= maxResumeLatencySamples; w++) {
                    if (peaks[w] >= median * 0.5) {
                        resumeWindow = w;
                        break;
                    }
                }
                // Without a resumption, the exemption ends at the pause end, so the silence that
                // follows counts as dropouts.
                int exemptUntil = resumeWindow >= 0 ? resumeWindow * windowLength : pauses[p][1];
                if (resumeWindow >= 0) {
                    // Measured from the resume window's start, floored at 0; e.g. a pause ending
                    // at sample 48 000 with 960-sample windows, resuming in window 52, gives 49
                    // 920 - 48 000 = 1 920.
                    latencies[p] = Math.max(0, resumeWindow * windowLength - pauses[p][1]);
                }
                for (int w = 0; w < windows; w++) {
                    int midSample = w * windowLength + windowLength / 2;
                    if (midSample >= pauses[p][0] && midSample < exemptUntil) {
                        exempt[w] = true;
                    }
                }
            }
        }

        int start = 0;
        while (start < windows && peaks[start] <= median * 0.5) {
            start++;
        }
        int dropouts = 0;
        for (int w = start + 1; w < windows; w++) {
            int midSample = w * windowLength + windowLength / 2;
            if (exempt[w]) {
                continue;
            }
            if (exemptFromSample >= 0 && midSample >= exemptFromSample && midSample < exemptToSample) {
                continue;
            }
            if (peaks[w] < median * DROPOUT_FRACTION) {
                dropouts++;
            }
        }
        return new PauseAwareResult(dropouts, latencies);
    }

    private static double median(double[] values) {
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        return sorted.length % 2 == 0 ? (sorted[mid - 1] + sorted[mid]) / 2.0 : sorted[mid];
    }
}
