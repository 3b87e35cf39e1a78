package com.callaza.soundstage.core;

/**
 * Slow level controller for a receiver with levelling on: it measures a track's loudness over
 * the last few seconds and turns it toward one reference level, so quiet and loud tracks play
 * alike. The volume slider keeps its say: the reference is scaled by the gain the slider already
 * gave the PCM. The gain moves by at most {@link #MAX_DB_PER_SECOND} and holds through silence, so
 * fades and pauses are not pumped up. One instance per encoder, called once per 20 ms frame on the
 * encoder thread.
 */
public final class LoudnessLeveller {

    /** The reference loudness at full volume: -18 dBFS RMS, the level ReplayGain aims at. */
    private static final double TARGET_RMS = 0.125893;
    /** Below -50 dBFS RMS (before the slider) a frame is silence and leaves the measurement alone. */
    private static final double GATE_RMS = 0.003162;
    /** At most 12 dB up or down. */
    private static final double MAX_GAIN = 3.981072;
    private static final double MIN_GAIN = 1 / MAX_GAIN;
    private static final double MAX_DB_PER_SECOND = 6.0;
    /** The loudness is an exponential average over about this many seconds. */
    private static final double MEASURE_SECONDS = 3.0;

    private static final double FRAME_SECONDS = 0.02;
    private static final double FULL_SCALE = 32768.0;
    private static final double SMOOTHING = 1 - Math.exp(-FRAME_SECONDS / MEASURE_SECONDS);
    /** The most the gain may change in one frame, as a factor: 6 dB/s × 20 ms = 0.12 dB. */
    private static final double STEP = Math.pow(10, MAX_DB_PER_SECOND * FRAME_SECONDS / 20);

    /** Mean square of the source (slider taken out), or -1 before the first audible frame. */
    private double meanSquare = -1;
    private double gain = 1.0;
    /** Reused between calls, so the caller consumes it before the next frame. */
    private double[] gains = new double[960];

    /**
     * One linear gain per stereo frame of {@code pcm} (interleaved big-endian 16-bit stereo),
     * ramping from the last frame's gain to this one's.
     *
     * @param sliderGain the linear gain the volume slider already applied to {@code pcm}
     */
    public double[] gains(byte[] pcm, double sliderGain) {
        int frames = pcm.length / 4;
        if (gains.length < frames) gains = new double[frames];
        double sum = 0;
        for (int i = 0; i + 1 < frames * 4; i += 2) {
            double sample = (short) ((pcm[i] << 8) | (pcm[i + 1] & 0xFF)) / FULL_SCALE;
            sum += sample * sample;
        }
        // At slider 0 nothing is heard and nothing can be learned about the source.
        if (frames > 0 && sliderGain > 0) {
            double source = sum / (frames * 2) / (sliderGain * sliderGain);
            if (source > GATE_RMS * GATE_RMS) {
                meanSquare = meanSquare < 0 ? source : meanSquare + SMOOTHING * (source - meanSquare);
            }
        }
        double wanted = meanSquare < 0 ? gain
                : Math.max(MIN_GAIN, Math.min(MAX_GAIN, TARGET_RMS / Math.sqrt(meanSquare)));
        double next = Math.max(gain / STEP, Math.min(gain * STEP, wanted));
        for (int f = 0; f < frames; f++) {
            gains[f] = gain + (next - gain) * (f + 1) / frames;
        }
        gain = next;
        return gains;
    }
}
