package com.callaza.soundstage.core;

import java.nio.ShortBuffer;

/** Models cone excursion with a second-order low-pass and samples it as a short trace per frame. */
public class ConeExcursionModel {

    public static final int TRACE_SAMPLES_PER_FRAME = 16;

    private final double fullTravelReference;
    // Direct-form-II-transposed biquad coefficients and state (z1, z2).
    private final double b0, b1, b2, a1, a2;
    private double z1 = 0, z2 = 0;

    /**
     * Low-pass biquad at the given corner frequency and Q; a filtered level of
     * {@code fullTravelExcursionMm} maps to trace value 1.0.
     */
    public ConeExcursionModel(float sampleRate, double crossoverHz, double q, double fullTravelExcursionMm) {
        this.fullTravelReference = fullTravelExcursionMm;
        // Low-pass biquad coefficients, divided by a0 = 1 + alpha so a0 drops out of the update.
        // At 48 kHz and 100 Hz, w0 = 2π·100/48 000 ≈ 0.0131 rad.
        double w0 = 2 * Math.PI * crossoverHz / sampleRate;
        double alpha = Math.sin(w0) / (2 * q);
        double cosW0 = Math.cos(w0);
        double norm = 1.0 + alpha;
        this.b0 = ((1 - cosW0) / 2) / norm;
        this.b1 = (1 - cosW0) / norm;
        this.b2 = ((1 - cosW0) / 2) / norm;
        this.a1 = (-2 * cosW0) / norm;
        this.a2 = (1 - alpha) / norm;
    }

    /**
     * Maps one frame of PCM to a cone-travel trace: filters every sample and
     * keeps one filtered value per stride, padding with the last one. Stateful
     * by design: the filter state carries across frames.
     */
    public float[] trace(ShortBuffer mono) {
        // Reads by absolute index up to capacity, ignoring the buffer's position and limit.
        int count = mono.capacity();
        if (count <= 0) return new float[0];
        float[] trace = new float[TRACE_SAMPLES_PER_FRAME];
        // 960 samples give a stride of 60 and picks at 0, 60, …, 900. Under 16 samples the stride
        // is 1 and the tail is padded.
        int stride = Math.max(1, count / TRACE_SAMPLES_PER_FRAME);
        int written = 0;
        for (int i = 0; i < count; i++) {
            // Scales samples to [-1, 1).
            double x = mono.get(i) / 32768.0;
            double y = b0 * x + z1;
            z1 = b1 * x + z2 - a1 * y;
            z2 = b2 * x - a2 * y;
            // The filter runs on every sample so its state stays continuous; only the recording is
            // strided.
            if (i % stride != 0 || written >= TRACE_SAMPLES_PER_FRAME) continue;
            trace[written++] = (float) (y / fullTravelReference);
        }
        float last = written > 0 ? trace[written - 1] : 0;
        while (written < TRACE_SAMPLES_PER_FRAME) trace[written++] = last;
        return trace;
    }
}
