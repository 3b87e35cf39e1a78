package com.callaza.soundstage.core;

import java.util.Arrays;

/**
 * Where this listener is in the stream, in frames, as a smoothed follow of the best available reading.
 * <p>
 * The measured position is preferred whenever there is one. Without it, while the pump is filling the delay, the
 * pump's position less its learned lead is used; otherwise the pump's position less the line's reported output
 * latency.
 * <p>
 * Corrections are slewed toward the source with a settle time that depends on how trustworthy it is; a disagreement
 * larger than {@link #SNAP_FRAMES} snaps the clock instead.
 */
public final class AudibleClock {

    public static final double NANOS_PER_FRAME = 20_000_000.0;
    public static final double SAMPLES_PER_FRAME = 960.0;
    /** Samples per nanosecond at 48 kHz. */
    private static final double SAMPLES_PER_NANO = 48_000.0 / 1_000_000_000L;
    /** What the pump reports once the pipe is gone, and what the clock reads when nothing is audible. */
    public static final double SILENT = -1.0;
    /** How long the pump may stand still before the clock falls silent. */
    public static final long PUMP_STALL_NANOS = 400_000_000;
    /** A disagreement larger than this is a jump and snaps the clock instead of slewing. */
    public static final double SNAP_FRAMES = 5;
    /** Settle time while following the measured position. */
    public static final long MEASURED_SETTLE_NANOS = 250_000_000L;
    /** Settle time while following an estimate from the pump. */
    public static final long ESTIMATED_SETTLE_NANOS = 2_000_000_000L;
    /** The pump's lead assumed during a fill before any lead has been learned, on top of the output latency. */
    public static final double DEFAULT_FILL_LEAD_FRAMES = 18.5;
    /** How far each new observation moves the learned fill lead. */
    private static final double FILL_LEAD_LEARNING = 0.2;

    public enum Source {
        /** Nothing audible. */
        SILENT,
        /** The measured position. */
        MIXER,
        /** The pump's position while the delay fills, less its lead. */
        FILL,
        /** The pump's position discounted by the line's reported output latency. */
        LINE,
    }

    /**
     * One sampling's inputs.
     *
     * @param pumped              what the pump last handed over, or {@link #SILENT} once the pipe is gone
     * @param pumpIsFill          whether the pump is filling the delay
     * @param measured            the measured position, or NaN when there is none
     * @param measuredCap         the ceiling for the measured position
     * @param outputLatencyFrames the line's self-reported output latency
     */
    public record Reading(long pumped, boolean pumpIsFill, double measured, double measuredCap,
                          double outputLatencyFrames) { }

    private boolean anchored;
    private double anchorSequence;
    private long anchorNanos;
    private long lastReconcileNanos;
    private long lastPumped = Long.MIN_VALUE;
    private long lastPumpMoveNanos;
    private double fillLeadFrames = Double.NaN;
    private Source source = Source.SILENT;

    /** Samples the clock, advancing the slew toward the current source. */
    public double sample(long nowNanos, Reading reading) {
        long pumped = reading.pumped();
        // SILENT cast to long is -1, the pump's value once the pipe is gone.
        if (pumped == (long) SILENT) {
            // No playback at all: the clock belonged to what just ended.
            reset();
            return SILENT;
        }
        // lastPumped starts at Long.MIN_VALUE, so the first reading after a reset always counts as
        // movement.
        boolean pumpMoved = pumped != lastPumped;
        if (pumpMoved) {
            lastPumped = pumped;
            lastPumpMoveNanos = nowNanos;
        } else if ((nowNanos - lastPumpMoveNanos) > PUMP_STALL_NANOS) {
            // A live pipe whose content has been gone long enough to matter.
            anchored = false;
            // lastPumped is kept, so the clock stays silent on later samples until the pump moves
            // again, then re-anchors.
            source = Source.SILENT;
            return SILENT;
        }

        Source was = source;
        boolean reconcile;
        double target;
        double ceiling;
        long slewNanos;
        if (!Double.isNaN(reading.measured())) {
            source = Source.MIXER;
            reconcile = true;
            target = reading.measured();
            ceiling = reading.measuredCap();
            slewNanos = MEASURED_SETTLE_NANOS;
            // Learned only when the pump moves, so repeated samplings of one pumped value do not
            // weigh more.
            if (pumpMoved && reading.pumpIsFill()) {
                // Learn the pump's lead over the measured position for when the measurement is missing.
                double lead = pumped - target;
                // Moving average; e.g. a learned 20 frames and a new 25 give 21.
                fillLeadFrames = Double.isNaN(fillLeadFrames) ? lead
                        : fillLeadFrames + (lead - fillLeadFrames) * FILL_LEAD_LEARNING;
            }
        } else if (reading.pumpIsFill()) {
            source = Source.FILL;
            // Estimates are reconciled only when the pump moves; between moves the clock runs free
            // at one frame per 20 ms.
            reconcile = pumpMoved;
            // Until a measured position has taught a lead, 18.5 frames plus the line's output
            // latency is assumed.
            double lead = Double.isNaN(fillLeadFrames)
                    ? DEFAULT_FILL_LEAD_FRAMES + reading.outputLatencyFrames() : fillLeadFrames;
            target = pumped - lead;
            ceiling = pumped;
            slewNanos = ESTIMATED_SETTLE_NANOS;
        } else {
            source = Source.LINE;
            reconcile = pumpMoved;
            target = pumped - reading.outputLatencyFrames();
            ceiling = pumped;
            slewNanos = ESTIMATED_SETTLE_NANOS;
        }
        // A new source starts its slew from now, so time spent under the old one does not count
        // toward settling.
        if (source != was) {
            lastReconcileNanos = nowNanos;
        }

        if (!anchored) {
            anchor(target, nowNanos);
        } else if (reconcile) {
            double estimate = anchorSequence + (nowNanos - anchorNanos) / NANOS_PER_FRAME;
            double disagreement = target - estimate;
            // Beyond 5 frames the gap is jumped in one step rather than slewed.
            if (Math.abs(disagreement) > SNAP_FRAMES) {
                anchor(target, nowNanos);
            } else {
                double elapsed = Math.max(0, nowNanos - lastReconcileNanos);
                // Closes the fraction 1 - e^(-elapsed/settle) of the gap; e.g. 50 ms since the
                // last reconcile closes about 18% at the 250 ms settle and about 2.5% at 2 s.
                anchorSequence += disagreement * (1 - Math.exp(-elapsed / slewNanos));
                lastReconcileNanos = nowNanos;
            }
        }

        double value = anchorSequence + (nowNanos - anchorNanos) / NANOS_PER_FRAME;
        // Re-anchoring at the ceiling makes the clock hold there rather than keep running past it.
        if (value > ceiling) {
            // Never past the ceiling: hold there until it advances.
            anchor(ceiling, nowNanos);
            value = ceiling;
        }
        return value;
    }

    private void anchor(double sequence, long now) {
        anchored = true;
        anchorSequence = sequence;
        anchorNanos = now;
        lastReconcileNanos = now;
    }

    /** The source reconciled against on the last sampling. */
    public Source source() {
        return source;
    }

    /** The learned lead of the pump over position while the delay fills, or NaN before any was learned. */
    public double fillLeadFrames() {
        return fillLeadFrames;
    }

    /** Forgets the anchor, the pump and the source; the learned fill lead is kept. */
    public void reset() {
        anchored = false;
        lastPumped = Long.MIN_VALUE;
        source = Source.SILENT;
    }

    /** Collects heard positions, in samples, and combines them into one sequence. */
    public static final class Positions {
        private double[] positions = new double[8];
        private int count;
        private double capSample = Double.NEGATIVE_INFINITY;

        public void clear() {
            count = 0;
            capSample = Double.NEGATIVE_INFINITY;
        }

        /** Adds a position heard at {@code heardAtNanos}, advanced to now and never past what was handed. */
        public void add(double groupSample, long heardAtNanos, double handedEndSample, long nowNanos) {
            // Advanced at 48 samples per millisecond; e.g. a position heard 10 ms ago moves
            // forward 480 samples.
            double at = groupSample + (nowNanos - heardAtNanos) * SAMPLES_PER_NANO;
            if (count == positions.length) {
                // Grows by doubling; clear keeps the grown array.
                positions = Arrays.copyOf(positions, count * 2);
            }
            // Capped at the handed end so extrapolation never claims audio not yet handed over.
            positions[count++] = Math.min(at, handedEndSample);
            capSample = Math.max(capSample, handedEndSample);
        }

        public int count() {
            return count;
        }

        /** The median position in frames, or NaN when empty. */
        public double medianSequence() {
            if (count == 0) {
                return Double.NaN;
            }
            // Sorts in place; the order of adds is lost, which only matters to the median read
            // here.
            Arrays.sort(positions, 0, count);
            int middle = count / 2;
            double median = count % 2 == 0 ? (positions[middle - 1] + positions[middle]) / 2.0 : positions[middle];
            // 960 samples per 20 ms frame at 48 kHz.
            return median / SAMPLES_PER_FRAME;
        }

        /** The furthest handed end in frames, or positive infinity when empty. */
        public double capSequence() {
            return count == 0 ? Double.POSITIVE_INFINITY : capSample / SAMPLES_PER_FRAME;
        }
    }
}
