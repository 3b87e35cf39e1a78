package com.callaza.soundstage.core;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.LoggerFactory;

/**
 * A per-stream cache of recent trace frames, keyed by frame sequence in a
 * {@link ConcurrentSkipListMap} so it can be written and read from different threads.
 *
 * <p>{@link #retainedFrames} bounds the map; the oldest frames are dropped first.
 */
public final class TraceBuffer {
    /**
     * Sorted keys give the first and last keys and the oldest-first trimming below.
     */
    private final ConcurrentSkipListMap<Long, float[]> frames = new ConcurrentSkipListMap<>();
    private final int retainedFrames;
    /** Whether the current run of stamps already reported a renumber — one diagnostic per run. */
    private volatile boolean reportedRenumber;

    public TraceBuffer(final int retainedFrames) {
        this.retainedFrames = retainedFrames;
    }

    public void record(final long sequence, final float[] trace) {
        // A sequence far behind the newest held one means the producer renumbered: drop the
        // old run so it does not hold the trim floor above every new sequence.
        final Long newest = this.frames.isEmpty() ? null : this.frames.lastKey();
        // E.g. retaining 100 with newest 5000: 4899 clears the map, 4900 is kept alongside the old
        // run.
        if (newest != null && sequence < newest - this.retainedFrames) {
            if (!this.reportedRenumber) {
                this.reportedRenumber = true;
                LoggerFactory.getLogger("Soundstage").debug(
                        "SOUNDSTAGE-TRACE-RENUMBER: incoming={} newest={} held={} resetting=true",
                        sequence, newest, this.frames.size());
            }
            this.frames.clear();
        } else {
            // Any stamp within the window ends the run, so the next renumber is reported again.
            this.reportedRenumber = false;
        }
        this.frames.put(sequence, trace);
        // An in-window stamp older than every held key can itself be the entry trimmed here. A
        // capacity of zero or less leaves the map empty.
        while (this.frames.size() > this.retainedFrames) {
            this.frames.pollFirstEntry();
        }
    }

    public int size() {
        return this.frames.size();
    }

    /** The oldest retained sequence, or {@code -1L} when empty — the history floor. */
    public long lowestSequence() {
        final Map.Entry<Long, float[]> first = this.frames.firstEntry();
        return first == null ? -1L : first.getKey();
    }

    public long highestSequence() {
        final Map.Entry<Long, float[]> last = this.frames.lastEntry();
        return last == null ? -1L : last.getKey();
    }

    public void clear() {
        this.frames.clear();
    }

    public boolean isEmpty() {
        return this.frames.isEmpty();
    }

    /**
     * The trace value at a fractional sequence: the fraction picks a position across the
     * frame's 16 bins, linearly interpolated with the next bin (the next frame's first after
     * the last). {@code 0F} for negative sequences and missing frames or bins.
     */
    public float sample(final double sequence) {
        if (sequence < 0.0D) {
            return 0.0F;
        }
        final long frame = (long) Math.floor(sequence);
        // E.g. 12.53125 gives frame 12, within 8.5, bin 8, blend 0.5: halfway between bins 8 and
        // 9.
        final double within = (sequence - frame) * 16.0;
        final int bin = (int) Math.floor(within);
        final float blend = (float) (within - bin);
        final float lower = this.at(frame, bin);
        final float upper = bin + 1 < 16
                ? this.at(frame, bin + 1)
                : this.at(frame + 1L, 0);
        return lower * (1.0F - blend) + upper * blend;
    }

    /**
     * The loudest bin over the frames from {@code spanFrames} before {@code sequence} up to
     * it. {@code 0F} for negative sequences.
     */
    public float peak(final double sequence, final int spanFrames) {
        if (sequence < 0.0D) {
            return 0.0F;
        }
        final long end = (long) Math.floor(sequence);
        // Inclusive of both ends, so spanFrames + 1 frames are scanned. The start never goes below
        // frame 0.
        final long start = Math.max(0L, end - spanFrames);
        // Starting at zero, a trace with only negative bins, or no frames, peaks at 0.
        float peak = 0.0F;
        for (long frame = start; frame <= end; frame++) {
            final float[] trace = this.frames.get(frame);
            if (trace != null) {
                for (final float bin : trace) {
                    if (bin > peak) {
                        peak = bin;
                    }
                }
            }
        }
        return peak;
    }

    private float at(final long frame, final int bin) {
        final float[] trace = this.frames.get(frame);
        return trace != null && bin >= 0 && bin < trace.length ? trace[bin] : 0.0F;
    }
}
