package com.callaza.soundstage.core;

/**
 * Per-speaker sync state: decides which sequence a speaker plays next, as a pure transition
 * driven by the caller's clock, so it is testable without a real sound card.
 */
public final class StreamSyncState {

    /**
     * Packets count as still arriving within this gap; with no real data for longer than this,
     * a missing frame re-seeks to the resync target.
     */
    public static final long DESYNC_THRESHOLD_MILLIS = 600L;

    public static final long PUMP_GRANULARITY_FRAMES = 5L;

    /**
     * Frames a speaker may lag its target (plus any lateness allowance) before it counts as behind.
     */
    public static final long SIBLING_DRIFT_TOLERANCE_FRAMES = 8L;

    /**
     * How long a speaker must stay behind before it is repositioned onto its target.
     */
    public static final long DRIFT_CONFIRM_MILLIS = 1000L;

    /** Pre-roll length in frames. */
    public static final int PREROLL_FRAMES = 25;

    private long nextSequence = -1L;
    private long lastRealDataMillis;
    private long behindSinceMillis = -1L;
    private int appliedDelayFrames = 0;
    private int pendingSilenceFrames = 0;

    // Times the next sequence fell below the ring's lowest resident frame after the pump started.
    private long fellOffRingCount;

    /** What to do about a missing frame. */
    public enum Gap { END_OF_STREAM, PAD }

    // --- conservation accounting ---
    //
    // Every move of nextSequence is counted, so at every instant
    //   nextSequence == anchorSeq + realConsumed + padsConsumed + repositionDelta
    //                  + delayStepDelta + floorClampDelta
    // and unaccounted() reports any difference.
    private long anchorSeq = Long.MIN_VALUE; // exact slot of this pump's genesis
    private long repositionCount;
    private long lastRepositionFrom;
    private long lastRepositionTo;
    private long realConsumed;
    private long padsConsumed;
    private long repositionDelta;
    private long delayStepDelta;
    private long floorClampDelta;

    /** A pad takes its slot only if a packet arrived within this long. */
    public static final long PAD_SLOT_FRESH_MILLIS = 250L;
    /** Default silence after which a missing frame means the stream has ended. */
    public static final long END_OF_STREAM_MILLIS = 1500L;

    /** Plays one pending silence frame, if any; true when one was taken. */
    public boolean consumeSilenceFrame() {
        if (pendingSilenceFrames <= 0) return false;
        pendingSilenceFrames--;
        return true;
    }

    public int pendingSilenceFrames() { return pendingSilenceFrames; }

    /** The delay already in effect: the applied delay less the silence still to play. */
    public int realisedDelayFrames() { return appliedDelayFrames - pendingSilenceFrames; }

    public void beginPump(long referenceHead, long lowestSequence, long highestSequence, int delayFrames,
                          long nowMillis) {
        beginPump(referenceHead, -1L, lowestSequence, highestSequence, delayFrames, nowMillis);
    }

    public void beginPump(long referenceHead, long groupStart, long lowestSequence, long highestSequence,
                          int delayFrames, long nowMillis) {
        beginPump(referenceHead, groupStart, lowestSequence, highestSequence, delayFrames, 0, nowMillis);
    }

    /**
     * Called at each pump. The first pump anchors at the group start (or else the reference head)
     * minus the delay. Later delay increases are played as pending silence; decreases first cancel
     * pending silence and skip forward for the rest. The next sequence is clamped to the ring's
     * lowest resident frame, and a speaker that stays too far behind its target for
     * DRIFT_CONFIRM_MILLIS is repositioned onto it.
     */
    public void beginPump(long referenceHead, long groupStart, long lowestSequence, long highestSequence,
                          int delayFrames, int latenessFrames, long nowMillis) {
        long entrySequence = nextSequence;
        // First pump. If neither groupStart nor referenceHead is known, the ring floor anchors
        // below (or nextSequence stays -1 and a later pump anchors); appliedDelayFrames is recorded.
        if (nextSequence == -1L) {
            appliedDelayFrames = delayFrames;
            long anchor = groupStart != -1L ? groupStart : referenceHead;
            if (anchor != -1L) {
                // Example: group start 1000 with delay 25 starts playback at 975.
                nextSequence = anchor - delayFrames;
                anchorSeq = nextSequence;
                lastRealDataMillis = nowMillis;
            }
        } else if (delayFrames > appliedDelayFrames) {
            // A delay increase plays silence instead of stepping back, so no frame repeats. Going
            // from 20 to 25 queues 5 silence frames.
            pendingSilenceFrames += delayFrames - appliedDelayFrames;
            appliedDelayFrames = delayFrames;
            behindSinceMillis = -1L;
        } else if (delayFrames < appliedDelayFrames) {
            int reduction = appliedDelayFrames - delayFrames;
            // Example: 3 pending and a reduction of 5 cancels all 3 and skips forward 2.
            int cancelled = Math.min(pendingSilenceFrames, reduction);
            pendingSilenceFrames -= cancelled;
            // The forward skip is booked in delayStepDelta so unaccounted() stays 0.
            delayStepDelta += (long) (reduction - cancelled);
            nextSequence += (long) (reduction - cancelled);
            appliedDelayFrames = delayFrames;
            behindSinceMillis = -1L;
        }
        // The ring floor also raises a fresh anchor. Only a fall after the first pump counts as
        // falling off the ring.
        if (lowestSequence != -1L && nextSequence < lowestSequence) {
            if (anchorSeq == Long.MIN_VALUE) {
                anchorSeq = lowestSequence;
                lastRealDataMillis = nowMillis;
            } else {
                floorClampDelta += lowestSequence - nextSequence;
            }
            if (entrySequence != -1L) fellOffRingCount++;
            nextSequence = lowestSequence;
        }
        // Without a reference head there is no target, so the drift timer is cleared and no
        // reposition happens.
        if (referenceHead == -1L) {
            behindSinceMillis = -1L;
            return;
        }
        // The target never points past the newest resident frame.
        if (highestSequence != -1L && referenceHead > highestSequence) {
            referenceHead = highestSequence;
        }
        long target = referenceHead - delayFrames;
        // Example: head 1000, delay 25, lateness 4 means a speaker is behind once nextSequence <
        // 1000 - 25 - 8 - 4 = 963. Negative lateness is ignored.
        if (nextSequence < target - SIBLING_DRIFT_TOLERANCE_FRAMES - Math.max(0, latenessFrames)) {
            if (behindSinceMillis == -1L) {
                behindSinceMillis = nowMillis;
            } else if (nowMillis - behindSinceMillis > DRIFT_CONFIRM_MILLIS) {
                recordReposition(nextSequence, target);
                nextSequence = target;
                behindSinceMillis = -1L;
            }
        } else {
            behindSinceMillis = -1L;
        }
    }

    public long fellOffRingCount() { return fellOffRingCount; }

    private void recordReposition(long from, long to) {
        repositionCount++;
        repositionDelta += to - from;
        lastRepositionFrom = from;
        lastRepositionTo = to;
    }

    public long realConsumed() { return realConsumed; }
    public long padsConsumed() { return padsConsumed; }
    public long anchorSeq() { return anchorSeq; }

    /** How far nextSequence is from what the counted moves explain; 0 before the anchor is set. */
    public long unaccounted() {
        // Long.MIN_VALUE marks "not yet anchored".
        if (anchorSeq == Long.MIN_VALUE) return 0L;
        return nextSequence
            - (anchorSeq + realConsumed + padsConsumed + repositionDelta + delayStepDelta + floorClampDelta);
    }

    public long repositionCount() { return repositionCount; }
    public long lastRepositionFrom() { return lastRepositionFrom; }
    public long lastRepositionTo() { return lastRepositionTo; }

    /** The exact sequence to play next. */
    public long nextSequence() { return nextSequence; }

    /** A real frame was played - advance past its slot. */
    public void frameConsumed(long nowMillis) {
        nextSequence++;
        realConsumed++;
        lastRealDataMillis = nowMillis;
    }

    /** A pad takes the slot (and advances) only while packets arrived recently. */
    public boolean padConsumesSlot(long nowMillis, long lastPacketMillis) {
        // A stale pad does not advance, so the speaker holds its slot instead of drifting ahead of
        // the data.
        if (nowMillis - lastPacketMillis <= PAD_SLOT_FRESH_MILLIS) {
            nextSequence++;
            padsConsumed++;
            return true;
        }
        return false;
    }

    /** True when the wanted frame has not been produced yet (past highestSequence) - the
     *  consumer waits instead of seeking forward. */
    public static boolean notYetProduced(long wanted, long highestSequence) {
        // An empty ring (-1) never counts as "not yet produced".
        return highestSequence != -1L && wanted > highestSequence;
    }

    /**
     * The wanted frame is missing: it is the end of the stream after END_OF_STREAM_MILLIS without
     * packets, otherwise a pad.
     */
    public Gap frameMissing(long nowMillis, long lastPacketMillis, long resyncTarget) {
        return frameMissing(nowMillis, lastPacketMillis, resyncTarget, END_OF_STREAM_MILLIS);
    }

    public Gap frameMissing(long nowMillis, long lastPacketMillis, long resyncTarget, long endOfStreamMillis) {
        // No packets for longer than endOfStreamMillis ends the stream. While packets still arrive
        // but no real data was played for a while, jump to resyncTarget instead of padding on.
        if (nowMillis - lastPacketMillis > endOfStreamMillis) return Gap.END_OF_STREAM;
        // With the "no-pause-guard" rig fault on, the packet-age test is skipped.
        boolean packetsStillArriving =
            RigFaults.on("no-pause-guard") || nowMillis - lastPacketMillis <= DESYNC_THRESHOLD_MILLIS;
        if (packetsStillArriving && nowMillis - lastRealDataMillis > DESYNC_THRESHOLD_MILLIS) {
            // No jump is made for an unknown target (-1) or when already there, so repositionCount
            // records only real moves.
            if (resyncTarget != -1L && resyncTarget != nextSequence) {
                recordReposition(nextSequence, resyncTarget);
                nextSequence = resyncTarget;
            }
            // Restarting the real-data clock allows at most one resync per threshold window while
            // pads continue.
            lastRealDataMillis = nowMillis;
        }
        return Gap.PAD;
    }
}
