/*
 * Filters 16-bit little-endian PCM buffers in place with a second-order low-pass, high-pass or
 * band-pass stage, or passes them through unchanged, and measures each buffer's level.
 * Coefficients are computed from a cutoff frequency and q at construction or in setType, then
 * reused by process. process keeps the filter's state between calls and stores the buffer's
 * normalised peak and RMS for the getters. The setters and process share one lock, so a type
 * change cannot land partway through a buffer.
 */
package com.callaza.soundstage.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioDSP {
    public enum FilterType { NONE, LOW_PASS, HIGH_PASS, BAND_PASS }
    private FilterType type;
    private final float sampleRate;

    // Filter Coefficients
    private double a0, a1, a2, b0, b1, b2;
    /**
     * These two state values carry the filter's memory from one call to the next, so consecutive
     * buffers are filtered as one continuous stream.
     */
    private double z1 = 0, z2 = 0;

    /**
     * Volatile so the getters can read the latest levels from another thread without taking the
     * lock.
     */
    private volatile float lastFrameRms = 0;
    private volatile float lastFramePeak = 0;

    public AudioDSP(FilterType type, float sampleRate, float frequency, float q) {
        this.type = type;
        this.sampleRate = sampleRate;
        if (type != FilterType.NONE) calculateCoefficients(frequency, q);
    }

    // Public method to switch safely
    public synchronized void setType(FilterType newType, float frequency, float q) {
        this.type = newType;
        if (newType != FilterType.NONE) calculateCoefficients(frequency, q);
    }

    private synchronized void calculateCoefficients(float frequency, float q) {
        // The cutoff as an angle per sample; 1000 Hz at 48000 Hz gives 2π/48, about 0.131 rad.
        // alpha narrows as q grows.
        double omega = 2 * Math.PI * frequency / sampleRate;
        double alpha = Math.sin(omega) / (2 * q);
        double cosOmega = Math.cos(omega);

        if (this.type == FilterType.LOW_PASS) {
            b0 = (1 - cosOmega) / 2;
            b1 = 1 - cosOmega;
            b2 = (1 - cosOmega) / 2;
            a0 = 1 + alpha;
            a1 = -2 * cosOmega;
            a2 = 1 - alpha;
        } else if (this.type == FilterType.HIGH_PASS) {
            b0 = (1 + cosOmega) / 2;
            b1 = -(1 + cosOmega);
            b2 = (1 + cosOmega) / 2;
            a0 = 1 + alpha;
            a1 = -2 * cosOmega;
            a2 = 1 - alpha;
        } else if (this.type == FilterType.BAND_PASS) {
            b0 = alpha;
            b1 = 0;
            b2 = -alpha;
            a0 = 1 + alpha;
            a1 = -2 * cosOmega;
            a2 = 1 - alpha;
        }
        // Dividing through by a0 lets the recurrence in process run without a division.
        b0 /= a0; b1 /= a0; b2 /= a0; a1 /= a0; a2 /= a0;
    }

    /**
     * Processes a buffer of PCM shorts.
     * @param pcmData The little-endian PCM buffer, filtered in place
     * @return The calculated RMS for this specific frame
     */
    public synchronized float process(ByteBuffer pcmData) {
        pcmData.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shorts = pcmData.asShortBuffer();
        // The short view counts from the buffer's current position, and reads and writes use
        // absolute indexes, so the caller's position is left unchanged.
        int totalSamples = shorts.capacity();

        double sumSquares = 0;
        float framePeak = 0;

        for (int i = 0; i < totalSamples; i++) {
            double input = shorts.get(i);
            double output = input;

            if (this.type != FilterType.NONE) {
                // Apply selected filter
                output = input * b0 + z1;
                z1 = input * b1 + z2 - a1 * output;
                z2 = input * b2 - a2 * output;

                // Prevent clipping/overflow
                if (output > 32767) output = 32767;
                else if (output < -32768) output = -32768;
            }

            // Measure BEFORE writing
            double absOut = Math.abs(output);
            if (absOut > framePeak) framePeak = (float) absOut;
            sumSquares += (output * output);

            shorts.put(i, (short) output);
        }

        // Levels come from the clamped output, so a sample of 32767 reads as about 0.99997, and an
        // empty buffer gives 0.
        this.lastFramePeak = framePeak / 32768f;

        // Store the calculated stats
        // RMS normalised to [0.0, 1.0] (divide by 32768.0)
        this.lastFrameRms = (totalSamples > 0) ? (float) (Math.sqrt(sumSquares / totalSamples) / 32768.0) : 0;
        return this.lastFrameRms;
    }

    public float getLastFrameRms() {
        return lastFrameRms;
    }

    public float getLastFramePeak() {
        return lastFramePeak;
    }
}
