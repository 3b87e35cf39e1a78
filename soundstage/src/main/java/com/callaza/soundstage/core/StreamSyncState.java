package com.callaza.soundstage.core;

/**
 * The sync decisions of an interleaved-stream pump.
 *
 * <p>Owns the availability cursor and the delay step: a step up queues silence over
 * successive slots, a step down cancels queued silence first and advances the cursor by the
 * rest. Also classifies a missed frame as a pad or as the end of the stream.
 */
public final class StreamSyncState {

    /** How a missed frame slot is served. */
    public enum Gap {
        /** Packets have stayed quiet past the end-of-stream threshold. */
        END_OF_STREAM,
        /** A timing pad stands in for this slot. */
        PAD
    }

    /** How far the cursor may trail its target, in frames, before it counts as behind. */
    public static final long SIBLING_DRIFT_TOLERANCE_FRAMES = 8;
    /** Real data starved longer than this, while packets still arrive, re-anchors the cursor. */
    public static final long DESYNC_THRESHOLD_MILLIS = 600;
    /** Granularity of the pump, in frames. */
    public static final long PUMP_GRANULARITY_FRAMES = 5;
    /** Pre-roll length, in frames. */
    public static final int PREROLL_FRAMES = 25;
    /** How long the cursor must stay behind before it is repositioned onto its target. */
    public static final long DRIFT_CONFIRM_MILLIS = 1_000;
    /** How recent the last packet must be for a pad to consume a slot of the stream. */
    public static final long PAD_SLOT_FRESH_MILLIS = 250;
    /** Packet silence beyond this is the end of the stream, not lag. */
    public static final long END_OF_STREAM_MILLIS = 1500;

    /**
     * -1 means the cursor is not pinned yet; beginPump pins it only once a group start or
     * reference head is known.
     */
    private long nextSequence = -1L;
    private long lastRealDataMillis;
    /**
     * -1 means the cursor is not currently behind its target; any other value is when it was first
     * seen behind.
     */
    private long behindSinceMillis = -1L;

    /** The delay currently applied, in frame slots, including silence still pending. */
    private int appliedDelayFrames = 0;
    /** Silence frames still to emit before the applied delay is realised. */
    private int pendingSilenceFrames = 0;

    private long repositionCount;
    private long lastRepositionFrom;
    private long lastRepositionTo;
    private long fellOffRingCount;
    /** Slots consumed with real data. */
    private long realConsumed;
    private long padsConsumed;
    /** The cursor's origin; {@link Long#MIN_VALUE} while none has been pinned. */
    private long anchorSeq = Long.MIN_VALUE;
    /** Net slots the cursor moved through repositions, signed. */
    private long repositionDelta;
    /** Slots the cursor advanced for step-down delay reductions. */
    private long delayStepDelta;
    /** Slots the cursor was clamped forward onto the oldest retained sequence. */
    private long floorClampDelta;

    /** Takes one pending silence frame; {@code false} when none is pending. */
    public boolean consumeSilenceFrame() {
        if (pendingSilenceFrames <= 0) {
            return false;
        }
        pendingSilenceFrames--;
        return true;
    }

    public int pendingSilenceFrames() {
        return pendingSilenceFrames;
    }

    /** The applied delay less the silence still pending. */
    public int realisedDelayFrames() {
        return this.appliedDelayFrames - this.pendingSilenceFrames;
    }

    /** As below, without a group start. */
    public void beginPump(long referenceHead, long lowestSequence, long highestSequence, int delayFrames,
                          long nowMillis) {
        beginPump(referenceHead, -1L, lowestSequence, highestSequence, delayFrames, nowMillis);
    }

    /**
     * Adopt a new reception delay this pump. A raise queues the whole step as silence; a
     * lower cancels queued silence first and advances the cursor by the remainder.
     */
    public void beginPump(long referenceHead, long groupStart,
                          long lowestSequence, long highestSequence, int delayFrames, long nowMillis) {
        beginPump(referenceHead, groupStart, lowestSequence, highestSequence, delayFrames, 0, nowMillis);
    }

    /** As above, with {@code latenessFrames} widening the tolerance before the cursor counts as behind. */
    public void beginPump(long referenceHead, long groupStart,
                          long lowestSequence, long highestSequence, int delayFrames,
                          int latenessFrames, long nowMillis) {
        // Captured before pinning, so the floor clamp below can tell a first pump from a cursor
        // that really fell off the ring.
        final long entrySequence = this.nextSequence;
        if (this.nextSequence == -1L) {
            this.appliedDelayFrames = delayFrames;
            // Pin the cursor to the group start, else the reference head, less the delay.
            final long anchor = groupStart != -1L ? groupStart : referenceHead;
            // With neither anchor known, the cursor stays unpinned and the next pump takes this
            // branch again, overwriting the delay.
            if (anchor != -1L) {
                // E.g. head 1000 with delay 25 pins the cursor and the anchor at 975.
                this.nextSequence = anchor - delayFrames;
                this.anchorSeq = this.nextSequence;
                this.lastRealDataMillis = nowMillis;
            }
        } else if (delayFrames > this.appliedDelayFrames) {
            // Raising: append the whole step to the silence already queued.
            this.pendingSilenceFrames += delayFrames - this.appliedDelayFrames;
            this.appliedDelayFrames = delayFrames;
            // The target has moved by the step, so a running behind-timer no longer applies.
            this.behindSinceMillis = -1L;
        } else if (delayFrames < this.appliedDelayFrames) {
            // Lowering: queued silence is cancelled first; only the surplus moves the cursor.
            final int reduction = this.appliedDelayFrames - delayFrames;
            // E.g. applied 30, pending 4, new 20: reduction 10, 4 cancelled, cursor advances by
            // the surplus 6.
            final int cancelled = Math.min(this.pendingSilenceFrames, reduction);
            this.pendingSilenceFrames -= cancelled;
            final long surplus = reduction - cancelled;
            this.delayStepDelta += surplus;
            this.nextSequence += surplus;
            this.appliedDelayFrames = delayFrames;
            this.behindSinceMillis = -1L;
        }

        // The ring's floor has passed the cursor: clamp it forward onto the oldest retained
        // frame. It only counts as falling off the ring if the cursor was pinned before this pump.
        if (lowestSequence != -1L && this.nextSequence != -1L && this.nextSequence < lowestSequence) {
            this.floorClampDelta += lowestSequence - this.nextSequence;
            if (entrySequence != -1L) {
                this.fellOffRingCount++;
            }
            this.nextSequence = lowestSequence;
        }

        // Without a reference head there is nothing to align to.
        if (referenceHead == -1L) {
            this.behindSinceMillis = -1L;
            return;
        }
        // Never chase a head the source has not produced yet.
        if (highestSequence != -1L && referenceHead > highestSequence) {
            // Aligning to a head past the newest produced frame would place the target on data
            // that does not exist yet.
            referenceHead = highestSequence;
        }
        final long target = referenceHead - delayFrames;
        // E.g. head 1000, delay 25, lateness 4: target 975, behind only below 963. Negative
        // lateness never narrows the tolerance.
        if (this.nextSequence < target - SIBLING_DRIFT_TOLERANCE_FRAMES - Math.max(0, latenessFrames)) {
            // Re-base only after the cursor has stayed behind past the confirmation window.
            if (this.behindSinceMillis == -1L) {
                this.behindSinceMillis = nowMillis;
            } else if (nowMillis - this.behindSinceMillis > StreamSyncState.DRIFT_CONFIRM_MILLIS) {
                this.recordReposition(nextSequence, target);
                this.nextSequence = target;
                this.behindSinceMillis = -1L;
            }
        } else {
            this.behindSinceMillis = -1L;
        }
    }

    public long fellOffRingCount() {
        return this.fellOffRingCount;
    }

    /** Books a deliberate discontinuity of the cursor. */
    private void recordReposition(long from, long to) {
        this.repositionCount++;
        this.repositionDelta += to - from;
        this.lastRepositionFrom = from;
        this.lastRepositionTo = to;
    }

    /** Slots consumed with real data. */
    public long realConsumed() {
        return this.realConsumed;
    }

    /** Slots consumed by silence pads. */
    public long padsConsumed() {
        return this.padsConsumed;
    }

    /** The cursor's origin, or {@link Long#MIN_VALUE} while none has been pinned. */
    public long anchorSeq() {
        return this.anchorSeq;
    }

    /**
     * Cursor movement not explained by real frames, pads, repositions, delay steps or floor
     * clamps. Zero before the cursor is pinned.
     */
    public long unaccounted() {
        if (this.anchorSeq == Long.MIN_VALUE) {
            return 0L;
        }
        // Every cursor move in this class books to one of these terms, e.g. anchor 975, 40 real, 3
        // pads, +6 delay step gives 1024 with nothing unaccounted.
        return this.nextSequence - (this.anchorSeq + this.realConsumed + this.padsConsumed
                + this.repositionDelta + this.delayStepDelta + this.floorClampDelta);
    }

    public long repositionCount() {
        return this.repositionCount;
    }

    public long lastRepositionFrom() {
        return this.lastRepositionFrom;
    }

    public long lastRepositionTo() {
        return this.lastRepositionTo;
    }

    public long nextSequence() {
        return this.nextSequence;
    }

    /** Books a frame pushed into this slot: real data. */
    public void frameConsumed(long nowMillis) {
        // A real frame also restarts the starvation clock that frameMissing uses to re-anchor.
        this.nextSequence++;
        this.realConsumed++;
        this.lastRealDataMillis = nowMillis;
    }

    /**
     * Books the slot as a silence pad only while the last packet is within
     * {@link #PAD_SLOT_FRESH_MILLIS} — true when the slot was consumed.
     */
    public boolean padConsumesSlot(long nowMillis, long lastPacketMillis) {
        // Inclusive: a packet exactly 250 ms old still consumes the slot. A stale one leaves the
        // cursor on this slot.
        if (nowMillis - lastPacketMillis <= PAD_SLOT_FRESH_MILLIS) {
            this.nextSequence++;
            this.padsConsumed++;
            return true;
        }
        return false;
    }

    /**
     * True when {@code frame} is past the stream's newest frame. An unknown tail
     * ({@code highestSequence == -1L}) classes nothing as not yet produced.
     */
    public static boolean notYetProduced(final long frame, final long highestSequence) {
        // -1 means the tail is unknown, so nothing counts as not yet produced.
        return highestSequence != -1L && frame > highestSequence;
    }

    /**
     * Decides how a missed frame slot is served. Packet silence past the end-of-stream
     * threshold is {@link Gap#END_OF_STREAM}; anything else is a {@link Gap#PAD}. While
     * packets still arrive but real data has been starved past {@link #DESYNC_THRESHOLD_MILLIS},
     * the cursor is moved to {@code resyncTarget} when one is given.
     */
    public Gap frameMissing(long nowMillis, long lastPacketMillis, long resyncTarget) {
        return frameMissing(nowMillis, lastPacketMillis, resyncTarget, END_OF_STREAM_MILLIS);
    }

    /** As {@link #frameMissing(long, long, long)}, with {@code endOfStreamMillis} the quiet span before the stream counts as ended. */
    public Gap frameMissing(long nowMillis, long lastPacketMillis, long resyncTarget, long endOfStreamMillis) {
        // Strictly longer than the threshold; exactly 1500 ms of quiet is still a pad.
        if (nowMillis - lastPacketMillis > endOfStreamMillis) {
            return Gap.END_OF_STREAM;
        }
        // Quiet between 600 ms and the end-of-stream threshold pads without any re-anchoring.
        final boolean packetsStillArriving = nowMillis - lastPacketMillis <= DESYNC_THRESHOLD_MILLIS;
        if (packetsStillArriving && nowMillis - this.lastRealDataMillis > DESYNC_THRESHOLD_MILLIS) {
            // -1 means no target was given; the timer below still restarts, so a missing target
            // does not retry on every call.
            if (resyncTarget != -1L && resyncTarget != this.nextSequence) {
                this.recordReposition(this.nextSequence, resyncTarget);
                this.nextSequence = resyncTarget;
            }
            // Restart the timer so the re-anchor does not fire again on every call.
            this.lastRealDataMillis = nowMillis;
        }
        return Gap.PAD;
    }
}
