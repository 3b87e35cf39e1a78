package com.callaza.soundstage.core;

/**
 * Find-the-tone measurement: the Goertzel single-frequency detector, for telling which of a
 * few test tones a clip carries.
 */
public final class ToneDetector {

    private ToneDetector() {}

    /**
     * Goertzel power of {@code frequencyHz} in a {@code sampleRate} mono 16-bit frame - O(n),
     * no FFT dependency. Larger = more of that tone present.
     */
    public static double power(short[] samples, float sampleRate, double frequencyHz) {
        // A null, empty clip or non-positive rate reports power 0.
        if (samples == null || samples.length == 0 || sampleRate <= 0) return 0;
        double omega = 2 * Math.PI * frequencyHz / sampleRate;
        double coefficient = 2 * Math.cos(omega);
        double s1 = 0, s2 = 0;
        for (short raw : samples) {
            // Dividing by 32767 scales to about ±1. The value -32768 lands just below -1.
            double s0 = raw / 32767.0 + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // |X|^2 = s1^2 + s2^2 - coefficient * s1 * s2
        double magnitudeSquared = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
        // Dividing by the length keeps values comparable across clip lengths. The max(0) keeps
        // rounding error from reaching sqrt as a negative.
        return Math.sqrt(Math.max(0, magnitudeSquared)) / samples.length;
    }

    /**
     * Which of the candidate tones dominates the frame. Returns the winning frequency.
     */
    public static double dominantFrequency(short[] samples, float sampleRate, double... candidatesHz) {
        // With no candidates the result is 0.
        if (candidatesHz == null || candidatesHz.length == 0) return 0;
        double best = 0;
        // Starting at -1 lets the first candidate win even at power 0. Ties keep the earlier
        // candidate.
        double bestPower = -1;
        for (double candidate : candidatesHz) {
            double p = power(samples, sampleRate, candidate);
            if (p > bestPower) {
                bestPower = p;
                best = candidate;
            }
        }
        return best;
    }

    /** (L+R)/2 of a little-endian stereo 16-bit frame. */
    public static short[] monoFromStereo16(byte[] frame) {
        // Fewer than 4 bytes gives an empty clip. Trailing bytes of a partial frame are ignored.
        if (frame == null || frame.length < 4) return new short[0];
        int n = frame.length / 4;
        short[] mono = new short[n];
        for (int i = 0; i < n; i++) {
            // The low byte is masked to stop sign extension. The high byte carries the sign.
            short left = (short) (frame[i * 4] & 0xff | frame[i * 4 + 1] << 8);
            short right = (short) (frame[i * 4 + 2] & 0xff | frame[i * 4 + 3] << 8);
            // The sum is taken in int so it cannot overflow before halving. Integer division
            // truncates toward zero.
            mono[i] = (short) ((left + right) / 2);
        }
        return mono;
    }
}
