package com.callaza.soundstage.core;

import java.nio.ShortBuffer;

/**
 * Engine-agnostic core of the level meter. Two time constants make the needles feel
 * physical: the window is short enough to track, and the envelope releases much slower
 * than it attacks, so peaks hold in the meter instead of flickering.
 */
public class LevelMeterModel {

    private static final double WINDOW_SECONDS = 0.005;
    private static final double ATTACK_SECONDS = 0.003;
    private static final double DECAY_SECONDS = 0.100;
    private static final double FLOOR_DB = -32;

    private final double windowCoeff;
    private final double attackCoeff;
    private final double decayCoeff;
    /**
     * State carries across trace() calls, so the needles continue smoothly from one buffer to the
     * next.
     */
    private double meanSquare = 0;
    private double envelope = 0;

    public LevelMeterModel(float sampleRate) {
        windowCoeff = poleFor(WINDOW_SECONDS, sampleRate);
        attackCoeff = poleFor(ATTACK_SECONDS, sampleRate);
        decayCoeff = poleFor(DECAY_SECONDS, sampleRate);
    }

    // One-pole smoothing coefficient: the pole that reaches 1/e of a step in tau seconds.
    private static double poleFor(double tauSeconds, float sampleRate) {
        // The max keeps tau at least one sample. Example: 5 ms at 48 kHz is 240 samples, giving
        // exp(-1/240) ≈ 0.99584.
        return Math.exp(-1.0 / Math.max(1.0, tauSeconds * sampleRate));
    }

    /**
     * A 16-bar snapshot trace from a mono buffer: 0..1 per bar, 5 ms windowed RMS,
     * dBFS mapped over a 32 dB floor. Empty for an empty buffer.
     */
    public float[] trace(ShortBuffer mono) {
        // Reads absolute indices 0 to capacity - 1, ignoring the buffer's position and limit.
        int count = mono.capacity();
        if (count <= 0) {
            return new float[0];
        }
        float[] trace = new float[16];
        // Example: 960 samples give stride 60 and 16 bars. Under 16 samples gives stride 1, and
        // the bars left over repeat the last one.
        int stride = Math.max(1, count / 16);
        int written = 0;
        for (int i = 0; i < count; i++) {
            double in = mono.get(i) / 32768.0;
            double square = in * in;
            meanSquare = square + windowCoeff * (meanSquare - square);
            double rms = Math.sqrt(meanSquare);
            // Rising levels take the fast attack, falling ones the slow decay.
            double coeff = rms > envelope ? attackCoeff : decayCoeff;
            envelope = rms + coeff * (envelope - rms);
            if (i % stride == 0 && written < trace.length) {
                trace[written++] = display();
            }
        }
        float last = written > 0 ? trace[written - 1] : 0f;
        while (written < trace.length) {
            trace[written++] = last;
        }
        return trace;
    }

    private float display() {
        // Avoids log10 of zero; 1e-6 is about -120 dBFS, far below the floor.
        if (envelope <= 1e-6) {
            return 0f;
        }
        double db = 20.0 * Math.log10(envelope);
        // Example: -8 dBFS maps to (-8 + 32) / 32 = 0.75; 0 dBFS maps to 1.
        double scaled = (db - FLOOR_DB) / -FLOOR_DB;
        if (scaled <= 0.0) {
            return 0f;
        }
        return scaled >= 1.0 ? 1f : (float) scaled;
    }
}
