package com.callaza.soundstage.core;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Which group frame and content frame each handed frame carries. Pending frames fold into one handed
 * buffer, so a position in the engine's queue can be mapped back onto the group and content timelines.
 * A filler frame carries no content.
 */
public final class HandedFrameMap {
    /** Samples per frame. */
    public static final int FRAME_SAMPLES = 960;

    /** One handed buffer and the frames it carries. */
    private static final class Buffer {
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

    /**
     * Handed buffers, oldest first; retired takes them from the head.
     */
    private final ArrayDeque<Buffer> queued = new ArrayDeque<>();
    private int pendingCount;
    /**
     * These arrays grow together, doubling from 8, and only the first pendingCount slots are
     * meaningful.
     */
    private long[] pendingGroup = new long[8];
    private long[] pendingContent = new long[8];
    private boolean[] pendingAdvances = new boolean[8];
    private boolean holding;
    private long heldContent;
    private long heldGroup;
    /** Most delay stretches remembered. */
    static final int MAX_STRETCHES = 128;
    /** Frames of stretch history kept behind the located frame. */
    static final int HISTORY_FRAMES = 28;
    /**
     * Marks a filler frame, so no real content frame may use this value.
     */
    private static final long NO_CONTENT = Long.MIN_VALUE;

    /**
     * Ring buffer: stretchOldest indexes the oldest stretch and stretchCount counts them, up to
     * MAX_STRETCHES.
     */
    private final long[] stretchStart = new long[MAX_STRETCHES];
    private final double[] stretchDelay = new double[MAX_STRETCHES];
    private int stretchOldest;
    private int stretchCount;
    /**
     * Cached snapshot, reset to null whenever the stretches change.
     */
    private HeardDelays heardDelays;

    private boolean anyHanded;
    private long handedEndGroup;
    private long retiredSamples;
    private double locatedGroupSample = Double.NaN;
    private double locatedContentSample = Double.NaN;
    private double locatedDelayFrames = Double.NaN;

    /** Queues a frame carrying content. */
    public void produceContent(long contentFrame, long groupFrame) {
        append(groupFrame, contentFrame, true);
    }

    /** Remembers a content frame to queue later; fillers queued meanwhile take its group position. */
    public void hold(long contentFrame, long groupFrame) {
        // A second hold replaces the first without queuing it.
        holding = true;
        heldContent = contentFrame;
        heldGroup = groupFrame;
    }

    /** Queues the held frame, if any. */
    public void produceHeld() {
        if (!holding) return;
        holding = false;
        append(heldGroup, heldContent, true);
    }

    /** Queues a frame without content: at the held group position while something is held, otherwise at the given one. */
    public void produceFiller(long groupFrameIfNothingHeld, boolean advances) {
        if (holding) {
            append(heldGroup, NO_CONTENT, advances);
            // Advancing fillers push the held frame later. For example, hold(content 10, group 50)
            // followed by two advancing fillers puts them at groups 50 and 51, and produceHeld
            // then queues content 10 at group 52, a delay of 42.
            if (advances) heldGroup += 1;
        } else {
            append(groupFrameIfNothingHeld, NO_CONTENT, advances);
        }
    }

    /**
     * Folds the pending frames into one handed buffer of the given samples. Returns true when the
     * frames exactly fill it.
     */
    public boolean handed(int bufferSamples) {
        int frames = pendingCount;
        // Even zero pending frames make a buffer, so buffer counts stay in step with the engine.
        // The copies keep later appends out of it.
        queued.addLast(new Buffer(bufferSamples, frames,
                Arrays.copyOf(pendingGroup, frames), Arrays.copyOf(pendingContent, frames),
                Arrays.copyOf(pendingAdvances, frames)));
        if (frames > 0) {
            int last = frames - 1;
            anyHanded = true;
            // A non-advancing last frame ends at its own group frame. For example, an advancing
            // last frame at group 99 gives 100, that is 96000 samples.
            handedEndGroup = pendingGroup[last] + (pendingAdvances[last] ? 1 : 0);
        }
        pendingCount = 0;
        // The long product avoids int overflow. For example, 3 frames fill exactly 2880 samples.
        return frames * (long) FRAME_SAMPLES == bufferSamples;
    }

    /** Consumed buffers leave the ledger. False means the engine reported a buffer this map never saw handed. */
    public boolean retired(int buffers) {
        for (int i = 0; i < buffers; i++) {
            Buffer head = queued.pollFirst();
            // Buffers already removed in this call stay removed.
            if (head == null) return false;
            retiredSamples += head.samples;
        }
        return true;
    }

    public int queuedBuffers() { return queued.size(); }

    /** Samples queued after the oldest buffer. */
    public long samplesBeyondHead() {
        long total = 0;
        Iterator<Buffer> walk = queued.iterator();
        if (walk.hasNext()) walk.next(); // skip the oldest buffer
        while (walk.hasNext()) total += walk.next().samples;
        return total;
    }

    public long retiredSamples() { return retiredSamples; }

    /** Group sample just after the last handed frame: NaN while nothing has been handed. */
    public double handedEndSample() { return anyHanded ? (double) handedEndGroup * FRAME_SAMPLES : Double.NaN; }

    /**
     * Resolve a stream-buffer queue offset to the frame it lands inside. False while nothing has been
     * handed.
     */
    public boolean locate(double queueOffset) {
        if (!anyHanded) { clearLocated(); return false; }
        // Negative offsets count as the start of the queue.
        double into = Math.max(0.0, queueOffset);
        for (Buffer buffer : queued) {
            // Frameless buffers are skipped, but their samples still count toward the offset.
            if (into < buffer.samples && buffer.frames > 0) {
                // Samples beyond the buffer's frames fall into its last frame, so mid can exceed
                // FRAME_SAMPLES. For example, 3 frames in 3000 samples at offset 2950 give frame 2
                // and mid 1030.
                int frame = Math.min(buffer.frames - 1, (int) (into / FRAME_SAMPLES));
                double mid = into - frame * (double) FRAME_SAMPLES;
                long group = buffer.group[frame];
                long content = buffer.content[frame];
                // A non-advancing frame stays pinned to the start of its group frame.
                locatedGroupSample = group * (double) FRAME_SAMPLES + (buffer.advances[frame] ? mid : 0.0);
                locatedContentSample = content == NO_CONTENT ? Double.NaN : content * (double) FRAME_SAMPLES + mid;
                locatedDelayFrames = delayOf(group, content);
                // Keeps HISTORY_FRAMES of stretches behind the located frame.
                forgetStretchesBefore(group - HISTORY_FRAMES);
                return true;
            }
            into -= buffer.samples;
        }
        // Past everything queued: the end of the handed audio
        locatedGroupSample = handedEndGroup * (double) FRAME_SAMPLES;
        locatedContentSample = Double.NaN;
        locatedDelayFrames = Double.NaN;
        forgetStretchesBefore(handedEndGroup - HISTORY_FRAMES);
        return true;
    }

    /** Group sample at the last {@link #locate} spot. */
    public double locatedGroupSample() { return locatedGroupSample; }

    /** Content sample at the last {@link #locate} spot, or NaN where that frame carried no content. */
    public double locatedContentSample() { return locatedContentSample; }

    /** Group-minus-content delay in frames at the last {@link #locate} spot, or NaN where that frame carried no content. */
    public double locatedDelayFrames() { return locatedDelayFrames; }

    /**
     * The remembered delay stretches: where each starts on the group timeline, in samples, and its delay
     * in frames. Null while none are remembered.
     */
    public HeardDelays heardDelays() {
        // Built lazily, oldest first, and reused until the stretches change. A stretch starting at
        // group frame 100 reads as 96000.
        if (heardDelays == null && stretchCount > 0) {
            double[] groups = new double[stretchCount];
            double[] delays = new double[stretchCount];
            for (int i = 0; i < stretchCount; i++) {
                int at = (stretchOldest + i) % MAX_STRETCHES;
                groups[i] = stretchStart[at] * (double) FRAME_SAMPLES;
                delays[i] = stretchDelay[at];
            }
            heardDelays = new HeardDelays(groups, delays);
        }
        return heardDelays;
    }

    /**
     * A group position's place on the stream-buffer clock — the inverse of {@link #locate}. NaN when the
     * position lies before the first advancing queued frame or past the queued frames.
     */
    public double queueOffsetOf(double groupSample) {
        double offset = 0.0;
        boolean seenAdvance = false;
        for (Buffer buffer : queued) {
            for (int frame = 0; frame < buffer.frames; frame++) {
                if (buffer.advances[frame]) {
                    double start = buffer.group[frame] * (double) FRAME_SAMPLES;
                    // Only the first advancing frame can reject an earlier position. A position in
                    // a later gap maps to the start of the next advancing frame through the max
                    // below.
                    if (!seenAdvance && groupSample < start) return Double.NaN; // before everything kept
                    seenAdvance = true;
                    if (groupSample < start + FRAME_SAMPLES) return offset + Math.max(0.0, groupSample - start);
                }
                // Non-advancing frames take queue space but never match.
                offset += FRAME_SAMPLES;
            }
            offset += buffer.samples - (long) buffer.frames * FRAME_SAMPLES; // samples beyond the buffer's frames
        }
        return Double.NaN; // past the remembered timeline
    }

    private void append(long groupFrame, long contentFrame, boolean advances) {
        if (pendingCount == pendingGroup.length) {
            int size = pendingCount * 2;
            pendingGroup = Arrays.copyOf(pendingGroup, size);
            pendingContent = Arrays.copyOf(pendingContent, size);
            pendingAdvances = Arrays.copyOf(pendingAdvances, size);
        }
        double delay = delayOf(groupFrame, contentFrame);
        // Only read when stretchCount is positive, so the index cannot go negative.
        int newest = (stretchOldest + stretchCount - 1) % MAX_STRETCHES;
        // A new stretch starts only when the delay changes, and consecutive fillers share one NaN
        // stretch.
        if (stretchCount == 0 || !sameDelay(delay, stretchDelay[newest])) {
            // The group timeline went back: the stretches start over.
            if (stretchCount > 0 && groupFrame < stretchStart[newest]) { stretchOldest = 0; stretchCount = 0; }
            // A full ring drops its oldest stretch.
            if (stretchCount == MAX_STRETCHES) { stretchOldest = (stretchOldest + 1) % MAX_STRETCHES; stretchCount--; }
            int at = (stretchOldest + stretchCount) % MAX_STRETCHES;
            stretchStart[at] = groupFrame;
            stretchDelay[at] = delay;
            stretchCount++;
            heardDelays = null;
        }
        pendingGroup[pendingCount] = groupFrame;
        pendingContent[pendingCount] = contentFrame;
        pendingAdvances[pendingCount] = advances;
        pendingCount++;
    }

    private void forgetStretchesBefore(long groupFrame) {
        boolean changed = false;
        // The stretch in effect at groupFrame is kept, and at least one always remains.
        while (stretchCount > 1 && stretchStart[(stretchOldest + 1) % MAX_STRETCHES] <= groupFrame) {
            stretchOldest = (stretchOldest + 1) % MAX_STRETCHES;
            stretchCount--;
            changed = true;
        }
        if (changed) heardDelays = null;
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
        // NaN is treated as equal to NaN, unlike ==.
        return Double.isNaN(a) ? Double.isNaN(b) : a == b;
    }
}
