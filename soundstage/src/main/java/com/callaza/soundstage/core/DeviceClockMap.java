/*
 * Tracks the largest heard offset over a one-second window of sample times, where the offset is
 * the device clock minus queued-audio latency minus the sample's timestamp. A ring-buffer deque
 * keeps decreasing values, so the oldest entry is always the window maximum. A clock that goes
 * backwards clears the deque.
 */
package com.callaza.soundstage.core;

public final class DeviceClockMap {
    public static final long WINDOW_NANOS = 1_000_000_000L;
    public static final long MAX_LATENCY_NANOS = 500_000_000L;
    public static final long UNKNOWN = Long.MIN_VALUE;

    private long[] maximaAt = new long[64];
    private long[] maximaValue = new long[64];
    private int maximaHead;
    private int maximaSize;
    private long lastClockNanos = Long.MIN_VALUE;
    private long latencyNanos;

    public void offer(long clockNanos, long queuedAudioNanos, long sampledAtNanos) {
        if (clockNanos < lastClockNanos) reset();
        lastClockNanos = clockNanos;
        // Latency is clamped to 0..500 ms. With clock 10 s, 700 ms queued and sample time 9 s, the
        // offset is 10 - 0.5 - 9 = 0.5 s.
        long clamped = Math.max(0L, Math.min(MAX_LATENCY_NANOS, queuedAudioNanos));
        latencyNanos = clamped;
        long heardOffset = clockNanos - clamped - sampledAtNanos;
        while (maximaSize > 0 && maximaValue[slot(maximaSize - 1)] <= heardOffset) maximaSize--;
        if (maximaSize == maximaAt.length) grow();
        int slot = slot(maximaSize);
        maximaAt[slot] = sampledAtNanos;
        maximaValue[slot] = heardOffset;
        maximaSize++;
        // Drops entries older than the window; the entry just added never qualifies, so the loop
        // stops.
        while (maximaAt[maximaHead] < sampledAtNanos - WINDOW_NANOS) {
            maximaHead = slot(1);
            maximaSize--;
        }
    }

    private int slot(int fromOldest) {
        return (maximaHead + fromOldest) % maximaAt.length;
    }

    /**
     * Unwraps the ring into index order, oldest first, so the head restarts at zero.
     */
    private void grow() {
        long[] at = new long[maximaAt.length * 2];
        long[] value = new long[at.length];
        for (int i = 0; i < maximaSize; i++) {
            at[i] = maximaAt[slot(i)];
            value[i] = maximaValue[slot(i)];
        }
        maximaAt = at;
        maximaValue = value;
        maximaHead = 0;
    }

    public long heardOffsetNanos() {
        return maximaSize == 0 ? UNKNOWN : maximaValue[maximaHead];
    }

    public long latencyNanos() {
        return latencyNanos;
    }

    public void reset() {
        maximaHead = 0;
        maximaSize = 0;
        lastClockNanos = Long.MIN_VALUE;
        latencyNanos = 0;
    }
}
