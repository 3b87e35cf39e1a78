/*
 * Measures how loud an event span of 16-bit PCM is relative to a reference span, as a ratio of RMS
 * energy. Both methods take index ranges into the sample array itself and clamp them to its
 * bounds. They return NaN instead of throwing when a ratio cannot be formed.
 */
package com.callaza.soundstage.core;

import java.util.Arrays;

/** Transition evidence expressed as ratios of RMS energy to a reference RMS. */
public final class AudioTransitionContinuity {
    private AudioTransitionContinuity() {
    }

    /**
     * Splits each range into whole windows, takes the median window RMS of the reference and
     * divides the quietest event window by it. For example, reference windows 800, 1000 and 1400
     * give a median of 1000, so event windows 500 and 900 give 0.5.
     */
    public static double minimumRmsRatio(short[] interleavedPcm16, int windowSamples,
                                                int referenceStart, int referenceEnd,
                                                int startSample, int endSample) {
        if (interleavedPcm16 == null || windowSamples <= 0) return Double.NaN;
        double[] reference = windowRms(interleavedPcm16, windowSamples, referenceStart, referenceEnd);
        double[] event = windowRms(interleavedPcm16, windowSamples, startSample, endSample);
        if (reference.length == 0 || event.length == 0) return Double.NaN;
        Arrays.sort(reference);
        double median = reference.length % 2 == 0
                ? (reference[reference.length / 2 - 1] + reference[reference.length / 2]) / 2.0
                : reference[reference.length / 2];
        // A silent reference has no usable scale, so NaN is returned instead of infinity.
        if (median <= 0.0) return Double.NaN;
        double minimum = Double.POSITIVE_INFINITY;
        for (double value : event) minimum = Math.min(minimum, value);
        return minimum / median;
    }

    /** Returns RMS(eventWindow) / RMS(referenceWindow), or NaN when undefined. */
    public static double rmsRatio(short[] stereoPcm16,
                                  int referenceStart, int referenceEnd,
                                  int eventStart, int eventEnd) {
        if (stereoPcm16 == null) return Double.NaN;
        double reference = rms(stereoPcm16, referenceStart, referenceEnd);
        double event = rms(stereoPcm16, eventStart, eventEnd);
        return reference > 0.0 && Double.isFinite(event) ? event / reference : Double.NaN;
    }

    private static double rms(short[] samples, int start, int end) {
        int first = Math.max(0, start);
        int last = Math.min(samples.length, end);
        // An empty or inverted range after clamping gives NaN, which rmsRatio passes on as its
        // result.
        if (last <= first) return Double.NaN;
        double sum = 0.0;
        for (int index = first; index < last; index++) {
            sum += samples[index] * (double) samples[index];
        }
        return Math.sqrt(sum / (last - first));
    }

    private static double[] windowRms(short[] samples, int windowSamples, int start, int end) {
        int first = Math.max(0, start);
        int last = Math.min(samples.length, end);
        // Trailing samples that do not fill a window are ignored; with window 960 and a 3000-entry
        // range, three windows are measured and 120 entries are dropped.
        if (last - first < windowSamples) return new double[0];
        int count = (last - first) / windowSamples;
        double[] out = new double[count];
        for (int window = 0; window < count; window++) {
            int offset = first + window * windowSamples;
            double sum = 0.0;
            for (int index = offset; index < offset + windowSamples; index++) {
                sum += samples[index] * (double) samples[index];
            }
            out[window] = Math.sqrt(sum / windowSamples);
        }
        return out;
    }
}
