package com.callaza.soundstage.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Boost path for volumes above 100%. Volumes 0..100 keep LavaPlayer's native response; above 100
 * the extra gain is linear ({@code volume / 100}). Peaks that would clip are absorbed by a peak
 * limiter that gain-reduces smoothly instead of clipping.
 */
public final class VolumeBoost {

    /**
     * Because this is 32767, a -32768 sample yields a level slightly above 1.0.
     */
    private static final double FULL_SCALE = 32767.0;

    private VolumeBoost() {
    }

    /** Extra linear gain for a {@code receiverVolume}: 1.0 up to 100, {@code volume / 100} above. */
    public static double extraGainFor(int receiverVolume) {
        // For example, 150 gives 1.5, while 100 and below give 1.0.
        return receiverVolume <= 100 ? 1.0 : receiverVolume / 100.0;
    }

    /** The LavaPlayer volume multiplier (in 1/10000 units) for a volume. */
    public static int lavaPlayerMultiplier(int volume) {
        // The float result is truncated. At 50 this gives about 4170, and at 100 tan(0.79) ≈ 1.009
        // gives about 10092.
        return (int) (10_000F * (float) Math.tan(0.0079F * volume));
    }

    /** LavaPlayer's linear gain for a volume: 1.0 from 100 up, 0.0 at or below 0. */
    public static double lavaPlayerGain(int receiverVolume) {
        // Pinning 1.0 here keeps the slightly-above-1 multiplier at 100 out of the gain.
        if (receiverVolume >= 100) {
            return 1.0;
        }
        return receiverVolume <= 0 ? 0.0 : lavaPlayerMultiplier(receiverVolume) / 10_000.0;
    }

    /** Multiplies interleaved big-endian stereo samples by per-frame linear gains, clamping to range. */
    public static void apply(byte[] frame, double[] perFrameGain) {
        ShortBuffer samples = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
        // Only frames covered by both the buffer and the gain array are scaled, and the rest stay
        // untouched.
        int frames = Math.min(samples.limit() / 2, perFrameGain.length);
        for (int f = 0; f < frames; f++) {
            // Absolute get and put leave the buffer position unchanged.
            samples.put(f * 2, scaled(samples.get(f * 2), perFrameGain[f]));
            samples.put(f * 2 + 1, scaled(samples.get(f * 2 + 1), perFrameGain[f]));
        }
    }

    public static short scaled(int sample, double gain) {
        // Rounding and then clamping saturates the sample instead of letting the short cast wrap
        // around.
        long scaled = Math.round(sample * gain);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
    }

    /**
     * Peak limiter with instant attack, a hold period and an exponential release, keeping the
     * boosted peak at or below {@link #CEILING}.
     */
    public static final class Limiter {
        public static final double CEILING = 0.95; // ~ -0.45 dBFS
        static final int HOLD_SAMPLES = 3840;      // 80 ms of stereo sample pairs before release starts
        /** Release time constant, seconds. */
        static final double RELEASE_SECONDS = 0.40;

        /**
         * This is the per-frame decay at 48 kHz. After 19200 frames (0.40 s), an idle envelope
         * falls to about 37%.
         */
        private final double releasePerSample = Math.exp(-1.0 / (48_000 * RELEASE_SECONDS));

        private double envelope;
        private int held;
        /**
         * The same array is reused, so callers must consume the result before the next call.
         */
        private double[] gains = new double[0];

        public void reset() {
            // The gains array is kept; only the envelope state restarts.
            envelope = 0; held = 0;
        }

        public double[] gains(byte[] frame, short[] pcm6, double boostGain) {
            return gains(frame, pcm6, boostGain, null);
        }

        /**
         * Per-frame linear gains for the boosted output: the requested gain wherever the boosted
         * peak stays under the ceiling, reduced just enough to keep it there otherwise. Peak = max
         * |sample| across the stereo frame and, when given, all six channels of {@code pcm6}. The
         * requested gain is {@code fixedBoostGain}, times the per-frame {@code modulationGains}
         * when those are given. The returned array is reused between calls.
         */
        public double[] gains(byte[] frame, short[] pcm6, double fixedBoostGain, double[] modulationGains) {
            ShortBuffer samples = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
            // Each frame is one stereo pair, and a trailing odd short is ignored.
            int frames = samples.limit() / 2;
            if (gains.length != frames) {
                gains = new double[frames];
            }
            for (int f = 0; f < frames; f++) {
                // The shorts widen to int first, so |-32768| is 32768 without overflow.
                int peak = Math.max(Math.abs(samples.get(f * 2)), Math.abs(samples.get(f * 2 + 1)));
                // Frames that pcm6 does not fully cover use the stereo peak only.
                if (pcm6 != null && pcm6.length >= (f + 1) * 6) {
                    for (int c = 0; c < 6; c++) {
                        peak = Math.max(peak, Math.abs(pcm6[f * 6 + c]));
                    }
                }
                // When modulationGains is given, it must have at least one entry per frame.
                double modulationGain = modulationGains == null ? fixedBoostGain : fixedBoostGain * modulationGains[f];
                double level = peak / FULL_SCALE * modulationGain;
                // This is an instant attack, and every new peak re-arms the hold, which is counted
                // in frames.
                if (level >= envelope) {
                    envelope = level;
                    held = HOLD_SAMPLES;
                } else if (held > 0) {
                    held--;
                } else {
                    // The release never drops the envelope below the current level.
                    envelope = Math.max(level, envelope * releasePerSample);
                }
                // For example, gain 2.0 on a 0.6 peak gives level 1.2, so the gain becomes 2.0 ×
                // 0.95 / 1.2 ≈ 1.583 and the output peak is 0.95. While the envelope holds, the
                // reduction persists after the peak.
                gains[f] = envelope > CEILING ? modulationGain * CEILING / envelope : modulationGain;
            }
            return gains;
        }
    }
}
