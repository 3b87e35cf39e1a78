package com.callaza.soundstage.core.video;

import java.util.function.BooleanSupplier;

/**
 * Time-keyed ring of decoded sidecar 5.1 PCM, holding one contiguous window of interleaved
 * 6-channel samples at 48 kHz.
 */
public final class SurroundBuffer {

    public static final int CHANNELS = 6;

    public static final int SAMPLE_RATE = 48_000;

    /**
     * 384,000 frames, eight seconds; the ring array holds 2,304,000 shorts.
     */
    public static final int CAPACITY_SAMPLES = 8 * SAMPLE_RATE;

    /**
     * Volatile because it is set and read outside the monitor that guards the ring.
     */
    private volatile BooleanSupplier wanted = () -> false;

    private short[] ring;

    private int generation; // writes tagged with an older epoch are ignored

    private long firstSample; // oldest retained sample index

    private long endSample; // one past the newest sample; reads past it fail

    private boolean running;

    public void setWanted(BooleanSupplier wanted) {
        this.wanted = wanted;
    }

    public boolean wanted() {
        return wanted.getAsBoolean();
    }

    /** Starts an epoch whose first sample is due at {@code startMillis}; the previous epoch's data
     *  is dropped and its pending writes go stale. */
    public synchronized int begin(long startMillis) {
        generation++;
        // Milliseconds to a sample index at 48 kHz: 1500 ms starts at sample 72,000.
        firstSample = startMillis * 48L;
        endSample = firstSample;
        running = true;
        return generation;
    }

    /** Drops everything and stops accepting writes until the next {@link #begin}. */
    public synchronized void clear() {
        // Bumping the epoch makes writes still pending from the last begin stale as well.
        generation++;
        running = false;
        endSample = firstSample;
    }

    /**
     * Appends {@code samples} 6-channel frames whose first lands at sample {@code at}. A write that
     * does not continue the current window restarts the window at {@code at}; samples older than
     * the capacity are dropped. A write from a stale epoch is discarded.
     */
    public synchronized void write(int generation, long at, short[] interleaved, int samples) {
        if (!running || generation != this.generation || samples <= 0) {
            return;
        }
        if (ring == null) {
            // Allocated on the first accepted write, so a buffer that never receives a write costs
            // no memory.
            ring = new short[CAPACITY_SAMPLES * CHANNELS];
        }
        if (at != endSample) {
            // reordered or gapped: the ring holds one contiguous window
            firstSample = at;
            endSample = at;
        }
        for (int s = 0; s < samples; s++) {
            // floorMod keeps the slot non-negative for any index; sample 384,001 lands in slot 1.
            int slot = (int) Math.floorMod(endSample + s, (long) CAPACITY_SAMPLES) * CHANNELS;
            System.arraycopy(interleaved, s * CHANNELS, ring, slot, CHANNELS);
        }
        endSample += samples;
        // Once more than the capacity has been written, the oldest slots are overwritten, so the
        // window start moves forward.
        firstSample = Math.max(firstSample, endSample - CAPACITY_SAMPLES);
    }

    /** Copies {@code count} frames starting at {@code at} into {@code out}, or returns {@code false}
     *  when that range is not buffered. */
    public synchronized boolean read(long at, int count, short[] out) {
        // The whole range must be buffered; a partial overlap returns false and leaves out
        // untouched.
        if (!running || ring == null || at < firstSample || at + count > endSample) {
            return false;
        }
        for (int s = 0; s < count; s++) {
            int slot = (int) Math.floorMod(at + s, (long) CAPACITY_SAMPLES) * CHANNELS;
            System.arraycopy(ring, slot, out, s * CHANNELS, CHANNELS);
        }
        return true;
    }
}
