package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;

/**
 * The receiving player's queue of picture units, released against a clock. Units decode only
 * against earlier ones, so scheduling is a question about decode dependencies rather than one
 * about pictures.
 *
 * <p>When the clock outruns delivery the queue skips forward to a keyframe rather than catching
 * up. Timestamps are compared, never converted.
 */
public final class VideoUnitQueue {
    /** How far ahead of the clock a unit may be released. */
    public static final long DECODE_AHEAD_MILLIS = 250;

    /** How far behind the clock a unit may be before it is treated as passed and a later keyframe taken over it. */
    public static final long SKIP_BEHIND_MILLIS = 1_000;

    // Exceeding either bound sheds the backlog up to its newest keyframe, or all of it when there is
    // none.
    static final int MAX_UNITS = 1800;
    /**
     * Exceeding either bound calls shed once per offer.
     */
    static final long MAX_BYTES = 32 * 1024 * 1024;

    /** One picture, timed in the caller's clock. */
    public record Unit(long ptsMillis, boolean keyframe, byte[] data) {
    }

    private final ArrayDeque<Unit> units = new ArrayDeque<>();
    private long bytes;
    /** A fresh queue has no keyframe yet, so deltas offered first are refused. */
    private boolean awaitingKeyframe = true;
    private long skips;

    public void offer(Unit unit) {
        // Only while empty and awaiting: a delta with no keyframe before it could never decode.
        if (awaitingKeyframe && units.isEmpty() && !unit.keyframe()) return;
        units.addLast(unit);
        bytes += unit.data().length;
        // For example, the 1801st unit triggers a shed.
        if (units.size() > MAX_UNITS || bytes > MAX_BYTES) shed();
    }

    /** {@code null} when nothing is due yet at {@code clockMillis}. */
    public Unit next(double clockMillis) {
        return next(clockMillis, DECODE_AHEAD_MILLIS);
    }

    /** {@code aheadMillis} sets how far ahead of the clock a unit may be released. */
    public Unit next(double clockMillis, long aheadMillis) {
        // Runs first, so a queue waiting on a keyframe has a keyframe at its head, or nothing.
        dropUntilKeyframe();
        Unit head = units.peekFirst();
        if (head == null || Double.isNaN(clockMillis)) return null;
        // For example, with the clock at 5000 and the head at 3800, the head is 1200 behind, so
        // the queue jumps to the newest keyframe at or before 5000. With no such keyframe, the
        // late head is still played.
        if (clockMillis - head.ptsMillis() > SKIP_BEHIND_MILLIS && skipTo(clockMillis)) {
            head = units.peekFirst();
        }
        // For example, with the clock at 1000 and aheadMillis 250, a head at 1300 is not due.
        if (head.ptsMillis() > clockMillis + aheadMillis) return null;
        return poll();
    }

    /**
     * Drops units up to the first keyframe <i>at or after</i> {@code clockMillis} and returns it;
     * {@code null} when there is none.
     */
    public Unit nextKeyframe(double clockMillis) {
        if (Double.isNaN(clockMillis)) return null;
        while (!units.isEmpty()) {
            Unit head = units.peekFirst();
            // Earlier keyframes are dropped as well. If none qualifies the queue ends up empty and
            // the awaiting flag is left as it was.
            if (head.keyframe() && head.ptsMillis() >= clockMillis) {
                awaitingKeyframe = false;
                return poll();
            }
            poll();
        }
        return null;
    }

    /** How long until {@link #next} would return something; infinite on an empty queue. */
    public double millisUntilDue(double clockMillis) {
        return millisUntilDue(clockMillis, DECODE_AHEAD_MILLIS);
    }

    public double millisUntilDue(double clockMillis, long aheadMillis) {
        Unit head = units.peekFirst();
        // Mirrors next(): a queue waiting on a keyframe has nothing due.
        if (head == null || awaitingKeyframe && !head.keyframe() || Double.isNaN(clockMillis)) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, a head at 2000 with aheadMillis 250 and the clock at 1500 is due in 250.
        return Math.max(0.0, head.ptsMillis() - aheadMillis - clockMillis);
    }

    /**
     * Discards every unit buffered ahead of the newest keyframe already at or behind the clock. With
     * no such keyframe, and a head that is not a keyframe, the queue waits for a keyframe instead.
     */
    public void keepFromLatestKeyframe(double clockMillis) {
        if (Double.isNaN(clockMillis)) return;
        int index = newestKeyframePastHead(clockMillis);
        // index is never 0, because the head never qualifies. The else branch handles a delta head
        // with no usable keyframe.
        if (index > 0) for (int i = 0; i < index; i++) poll();
        else if (!units.isEmpty() && !units.peekFirst().keyframe()) awaitKeyframe();
    }

    /** Drops units up to the next keyframe and waits for one. */
    public void awaitKeyframe() {
        awaitingKeyframe = true;
        dropUntilKeyframe();
    }

    /** Discards the backlog. */
    public void clear() {
        units.clear();
        bytes = 0;
        awaitingKeyframe = true;
    }

    public boolean isEmpty() {
        return units.isEmpty();
    }

    public int size() {
        return units.size();
    }

    public long skips() {
        return skips;
    }

    private Unit poll() {
        Unit unit = units.pollFirst();
        if (unit != null) bytes -= unit.data().length;
        return unit;
    }

    private void dropUntilKeyframe() {
        if (!awaitingKeyframe) return;
        while (!units.isEmpty() && !units.peekFirst().keyframe()) poll();
        // An emptied queue stays awaiting, so offer keeps refusing deltas.
        if (!units.isEmpty()) awaitingKeyframe = false;
    }

    private boolean skipTo(double clockMillis) {
        // The newest keyframe still at or behind the clock: the furthest forward the clock has
        // genuinely reached, so nothing this skip passes over was ever going to be shown.
        int index = newestKeyframePastHead(clockMillis);
        if (index < 0) return false;
        for (int i = 0; i < index; i++) poll();
        // Counts skips, not units passed over.
        skips++;
        return true;
    }

    private void shed() {
        // Infinity makes any keyframe beyond the head qualify. With none, clear also sets
        // awaitingKeyframe, so the next offer must be a keyframe.
        int index = newestKeyframePastHead(Double.POSITIVE_INFINITY);
        if (index < 0) {
            clear();
            return;
        }
        for (int i = 0; i < index; i++) poll();
    }

    /** Index of the newest in-range keyframe beyond the head, or -1; the head never qualifies, or a gate could never advance. */
    private int newestKeyframePastHead(double atOrBeforeMillis) {
        int newest = -1;
        int i = 0;
        for (Unit unit : units) {
            if (i > 0 && unit.keyframe() && unit.ptsMillis() <= atOrBeforeMillis) newest = i;
            i++;
        }
        return newest;
    }
}
