package com.callaza.soundstage.core;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Maps a location in the audio node's input queue to the frames that built it. A frame
 * is either content (its data came from a known sequence) or filler (no content origin);
 * each handed buffer records the group position, content and advance flag of every frame
 * it carries, so a queue offset can be resolved to the group and content it plays.
 *
 * <p>All located quantities are NaN until something has been handed.
 *
 * <p>Delay stretches older than {@link #HISTORY_FRAMES} frames behind the located
 * position are forgotten.
 */
public final class HandedFrameMap {

    /** Samples per frame. */
    public static final int FRAME_SAMPLES = 960;

    /** Frames of stretch history kept behind the located position. */
    static final int HISTORY_FRAMES = 28;

    /** Delay stretches remembered at most; the oldest is dropped beyond this. */
    static final int MAX_STRETCHES = 128;

    /**
     * Marks a filler frame; its content sample and delay locate as NaN.
     */
    private static final long NO_CONTENT = Long.MIN_VALUE;

    /** One buffer that was handed; buffers are immutable once queued. */
    private static final class Buffer {

        /**
         * samples may differ from frames * FRAME_SAMPLES; handed() reports whether they match.
         * Each array has exactly frames entries.
         */
        final int samples;
        final int frames;
        final long[] group;
        final long[] content;
        final boolean[] advances;

        Buffer(int samples, int frames, long[] group, long[] content, boolean[] advances) {
            this.samples = samples;
            this.frames = frames;
            this.group = group;
            this.content = content;
            this.advances = advances;
        }
    }

    private final ArrayDeque<Buffer> queued = new ArrayDeque<>();

    // Frames produced since the last handed buffer; pendingAdvances records whether the
    // frame advances the group position.
    private int pendingCount;
    /**
     * Capacity starts at 8 and doubles in append(); only the first pendingCount entries are
     * meaningful.
     */
    private long[] pendingGroup = new long[8];
    private long[] pendingContent = new long[8];
    private boolean[] pendingAdvances = new boolean[8];

    // A held content frame, produced by the next produceHeld(); filler produced while
    // holding takes the held group position.
    private boolean holding;
    /**
     * heldGroup moves on with advancing filler, so the held frame lands on the group position
     * after the filler played meanwhile.
     */
    private long heldContent;
    private long heldGroup;

    // Delay stretches: contiguous runs of equal delay = group - content, kept as a ring.
    private final long[] stretchStart = new long[MAX_STRETCHES]; // oldest at stretchOldest
    /**
     * Starts are ascending in ring order, because append() drops every stretch when the group
     * position goes backwards. The i-th oldest is at (stretchOldest + i) % MAX_STRETCHES.
     */
    private final double[] stretchDelay = new double[MAX_STRETCHES];
    private int stretchOldest;
    private int stretchCount;

    // Where the queue's tail ends in groups (valid once anything was handed).
    private boolean anyHanded;
    /**
     * Group frame just after the last frame of the newest non-empty buffer; an empty buffer leaves
     * it unchanged.
     */
    private long handedEndGroup;

    private long retiredSamples;
    private long handedSamples;

    /**
     * Cached timeline; set to null whenever the stretches change so the next heardDelays()
     * rebuilds it.
     */
    private HeardDelays heardDelays;

    private double locatedGroupSample = Double.NaN;
    private double locatedContentSample = Double.NaN;
    private double locatedDelayFrames = Double.NaN;

    /** A content frame with the given sequence is produced at the given group position. */
    public void produceContent(long sequence, long groupFrame) {
        append(groupFrame, sequence, true);
    }

    /** Holds a content frame to be produced later by {@link #produceHeld()}. */
    public void hold(long sequence, long groupFrame) {
        holding = true;
        heldContent = sequence;
        heldGroup = groupFrame;
    }

    /** Produces the held content frame (no-op when nothing is held). */
    public void produceHeld() {
        if (!holding) {
            return;
        }
        holding = false;
        append(heldGroup, heldContent, true);
    }

    /**
     * Produces a filler frame. While a frame is held, the filler takes the held group
     * position, which moves on when the filler advances; otherwise it uses the given one.
     */
    public void produceFiller(long groupFrameIfNothingHeld, boolean advances) {
        if (holding) {
            append(heldGroup, NO_CONTENT, advances);
            if (advances) {
                heldGroup++;
            }
            return;
        }
        append(groupFrameIfNothingHeld, NO_CONTENT, advances);
    }

    /** A buffer of this size was handed, sealing the pending frames. */
    public boolean handed(int samples) {
        // A buffer with no frames is still queued, so retired(count) stays aligned with the real
        // queue.
        int frames = pendingCount;
        queued.addLast(new Buffer(
                samples,
                frames,
                Arrays.copyOf(pendingGroup, frames),
                Arrays.copyOf(pendingContent, frames),
                Arrays.copyOf(pendingAdvances, frames)));
        handedSamples += samples;
        if (frames > 0) {
            int last = frames - 1;
            anyHanded = true;
            // Example: a last frame at group 41 that advances ends the tail at 42; a non-advancing
            // one leaves it at 41.
            handedEndGroup = pendingGroup[last] + (pendingAdvances[last] ? 1 : 0);
        }
        pendingCount = 0;
        // True when the buffer size is exactly its frames' worth of samples.
        return (long) frames * FRAME_SAMPLES == samples;
    }

    /**
     * The queue's first {@code count} buffers were played out. Returns false when more
     * buffers were retired than this model has queued.
     */
    public boolean retired(int count) {
        for (int i = 0; i < count; i++) {
            Buffer buffer = queued.pollFirst();
            // Buffers retired before the shortfall stay removed and counted in retiredSamples.
            if (buffer == null) {
                return false;
            }
            retiredSamples += buffer.samples;
        }
        return true;
    }

    /** Buffers currently tracked in the queue model. */
    public int queuedBuffers() {
        return queued.size();
    }

    /** Samples in the queued buffers behind the head buffer. */
    public long samplesBeyondHead() {
        long total = 0;
        boolean first = true;
        for (Buffer buffer : queued) {
            if (first) {
                first = false;
                continue;
            }
            total += buffer.samples;
        }
        return total;
    }

    /** Cumulative samples retired (played out) over the queue map's lifetime. */
    public long retiredSamples() {
        return retiredSamples;
    }

    /** Cumulative samples handed over the queue map's lifetime. */
    public long handedSamples() {
        return handedSamples;
    }

    /** The tail of what was handed, as a group sample (NaN before any hand). */
    public double handedEndSample() {
        return anyHanded ? handedEndGroup * (double) FRAME_SAMPLES : Double.NaN;
    }

    /**
     * Resolves a queue offset to the group sample, content sample and delay playing there.
     * Negative offsets clamp to zero. Returns false, with every located field NaN, when
     * nothing was handed yet.
     */
    public boolean locate(double queueOffsetSamples) {
        if (!anyHanded) {
            clearLocated();
            return false;
        }
        double remaining = Math.max(0.0, queueOffsetSamples);
        for (Buffer buffer : queued) {
            // A buffer with no frames cannot resolve a position, so an offset inside it falls
            // through to the following buffers.
            if (remaining < buffer.samples && buffer.frames > 0) {
                // Fractional samples belong to the frame they fall in.
                int frame = Math.min(buffer.frames - 1, (int) (remaining / FRAME_SAMPLES));
                double within = remaining - frame * (double) FRAME_SAMPLES;
                long group = buffer.group[frame];
                long content = buffer.content[frame];
                // A non-advancing frame holds the group position still, so the offset within it is
                // not added.
                locatedGroupSample = group * (double) FRAME_SAMPLES
                        + (buffer.advances[frame] ? within : 0.0);
                locatedContentSample = content == NO_CONTENT
                        ? Double.NaN
                        : content * (double) FRAME_SAMPLES + within;
                locatedDelayFrames = delayOf(group, content);
                // Keeps HISTORY_FRAMES of stretches behind the position that was just located.
                forgetStretchesBefore(group - HISTORY_FRAMES);
                return true;
            }
            remaining -= buffer.samples;
        }

        // Past the queued buffers: the position is the end of what was handed.
        locatedGroupSample = handedEndGroup * (double) FRAME_SAMPLES;
        locatedContentSample = Double.NaN;
        locatedDelayFrames = Double.NaN;
        forgetStretchesBefore(handedEndGroup - HISTORY_FRAMES);
        return true;
    }

    /** Group sample at the last {@link #locate}. */
    public double locatedGroupSample() {
        return locatedGroupSample;
    }

    /** Content sample at the last located offset, or NaN. */
    public double locatedContentSample() {
        return locatedContentSample;
    }

    /** Delay at the last located offset in frames, or NaN. */
    public double locatedDelayFrames() {
        return locatedDelayFrames;
    }

    /** Immutable delay timeline; rebuilt only after the stretches change. */
    public HeardDelays heardDelays() {
        // Stays null while no stretch has been recorded.
        if (heardDelays == null && stretchCount > 0) {
            double[] from = new double[stretchCount];
            double[] delay = new double[stretchCount];
            for (int i = 0; i < stretchCount; i++) {
                int at = (stretchOldest + i) % MAX_STRETCHES;
                from[i] = stretchStart[at] * (double) FRAME_SAMPLES;
                delay[i] = stretchDelay[at];
            }
            heardDelays = new HeardDelays(from, delay);
        }
        return heardDelays;
    }

    /**
     * The inverse of {@link #locate}: the queue offset at which a group sample is played,
     * counting only advancing frames as group positions.
     *
     * <p>Returns NaN when the group sample lies before the first advancing frame in the
     * queue, or past every queued frame.
     */
    public double queueOffsetOf(double groupSample) {
        double offset = 0.0;
        boolean first = true;
        for (Buffer buffer : queued) {
            for (int i = 0; i < buffer.frames; i++) {
                // Non-advancing frames take queue time but never match a group sample.
                if (!buffer.advances[i]) {
                    offset += FRAME_SAMPLES;
                    continue;
                }
                double start = buffer.group[i] * (double) FRAME_SAMPLES;
                if (first && groupSample < start) {
                    return Double.NaN;
                }
                first = false;
                // A group sample in a gap between advancing frames maps to the start of the next
                // advancing frame, because the negative difference clamps to 0.
                if (groupSample < start + FRAME_SAMPLES) {
                    return offset + Math.max(0.0, groupSample - start);
                }
                offset += FRAME_SAMPLES;
            }
            // Samples a buffer carries beyond its frames still take queue time.
            offset += buffer.samples - buffer.frames * (double) FRAME_SAMPLES;
        }
        return Double.NaN;
    }

    /**
     * Legacy converter from queue offset to group sample, assuming the queue started at
     * frame {@code base} and runs {@code loadDelayFrames} frames ahead.
     */
    public double legacyGroupSampleAt(double queueOffsetSamples, long base, int loadDelayFrames) {
        // Assumes every queued sample advances the group by one sample. Example: base 10, retired
        // 1920, offset 480, delay 2 gives 9600 + 1920 + 480 + 1920 = 13920.
        return base * (double) FRAME_SAMPLES + retiredSamples + queueOffsetSamples
                + loadDelayFrames * (double) FRAME_SAMPLES;
    }

    /** Legacy tail; same baseline and delay operands as above. */
    public double legacyHandedEndSample(long base, int loadDelayFrames) {
        return base * (double) FRAME_SAMPLES + handedSamples + loadDelayFrames * (double) FRAME_SAMPLES;
    }

    /** Legacy inverse; same operands as the forward helpers. */
    public double legacyQueueOffsetOf(double groupSample, long base, int loadDelayFrames) {
        return groupSample - loadDelayFrames * (double) FRAME_SAMPLES - base * (double) FRAME_SAMPLES
                - retiredSamples;
    }

    private void append(long group, long content, boolean advances) {
        // Example: the ninth frame grows the arrays from 8 to 16.
        if (pendingCount == pendingGroup.length) {
            int size = pendingCount * 2;
            pendingGroup = Arrays.copyOf(pendingGroup, size);
            pendingContent = Arrays.copyOf(pendingContent, size);
            pendingAdvances = Arrays.copyOf(pendingAdvances, size);
        }
        // Filler has a NaN delay, so a run of filler forms one stretch of its own.
        double delay = delayOf(group, content);
        int newest = (stretchOldest + stretchCount - 1) % MAX_STRETCHES;
        if (stretchCount == 0 || !sameDelay(delay, stretchDelay[newest])) {
            // Only checked when a new stretch would open, so a backwards jump inside an unchanged
            // delay keeps the old stretches.
            if (stretchCount > 0 && group < stretchStart[newest]) {
                // The group position went backwards: the old stretches are obsolete —
                // forget them wholesale.
                stretchOldest = 0;
                stretchCount = 0;
            }
            // Ring full: the oldest stretch is overwritten.
            if (stretchCount == MAX_STRETCHES) {
                stretchOldest = (stretchOldest + 1) % MAX_STRETCHES;
                stretchCount--;
            }
            int at = (stretchOldest + stretchCount) % MAX_STRETCHES;
            stretchStart[at] = group;
            stretchDelay[at] = delay;
            stretchCount++;
            heardDelays = null;
        }
        pendingGroup[pendingCount] = group;
        pendingContent[pendingCount] = content;
        pendingAdvances[pendingCount] = advances;
        pendingCount++;
    }

    /** Forgets stretches wholly behind the given group frame, keeping at least one. */
    private void forgetStretchesBefore(long groupFrame) {
        boolean dropped = false;
        // The oldest goes only when its successor starts at or before groupFrame, because the
        // oldest then covers nothing from groupFrame on. Example: starts 10, 20, 30 and groupFrame
        // 25 drop 10 and keep 20.
        while (stretchCount > 1 && stretchStart[(stretchOldest + 1) % MAX_STRETCHES] <= groupFrame) {
            stretchOldest = (stretchOldest + 1) % MAX_STRETCHES;
            stretchCount--;
            dropped = true;
        }
        if (dropped) {
            heardDelays = null;
        }
    }

    private void clearLocated() {
        locatedGroupSample = Double.NaN;
        locatedContentSample = Double.NaN;
        locatedDelayFrames = Double.NaN;
    }

    private static double delayOf(long group, long content) {
        return content == NO_CONTENT ? Double.NaN : group - content;
    }

    private static boolean sameDelay(double a, double b) {
        // NaN == NaN is false, so two filler delays must be matched explicitly.
        return Double.isNaN(a) ? Double.isNaN(b) : a == b;
    }
}
