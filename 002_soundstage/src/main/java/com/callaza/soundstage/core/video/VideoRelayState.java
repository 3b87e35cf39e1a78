package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.SeekTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * The state of the video relay, kept free of connections and of wall-clock reads: time arrives as arguments and
 * deliveries leave as {@link Send} items for a driver to perform.
 *
 * A track's pictures are queued and released to the viewers once they are within {@value #LOOKAHEAD_MILLIS}ms of
 * the playhead. A viewer receives nothing until a keyframe, and after a gap in the stream it waits for the next
 * keyframe again. Past {@value #MAX_QUEUED_MILLIS}ms, {@value #MAX_QUEUED_UNITS} units or
 * {@value #MAX_QUEUED_BYTES} bytes of queue, the oldest keyframe group is shed whole.
 */
public final class VideoRelayState<V> {

    /**
     * START opens a generation for new viewers, FRAME carries a picture, CLOCK the playhead and
     * paused flag, and STOP ends the generation.
     */
    public enum Kind {START, FRAME, CLOCK, STOP}

    /**
     * One delivery the driver performs, in order, to the viewers in {@code to}. {@code flag} is the keyframe flag
     * of a frame and the paused flag of a clock.
     */
    public record Send<P>(Kind kind, int generation, long millis, boolean flag, byte[] data, List<P> to) {
    }

    /** What became of a unit offered to {@link #accept}. */
    public enum Accepted {QUEUED, IGNORED, TOO_LARGE}

    /** Source of the identifier given to each run. */
    private static final AtomicInteger GENERATIONS = new AtomicInteger();

    private static final byte[] NONE = new byte[0];

    /** How far ahead of the playhead pictures are released to the viewers. */
    public static final long LOOKAHEAD_MILLIS = 600;

    /** The minimum interval at which a run reports its playhead to the viewers. */
    public static final long CLOCK_INTERVAL_NANOS = 500_000_000;

    /** Queue bounds, past which the oldest keyframe group is shed. */
    static final int MAX_QUEUED_UNITS = 1800;
    /**
     * 32 MiB.
     */
    static final long MAX_QUEUED_BYTES = 32L << 20;
    public static final long MAX_QUEUED_MILLIS = 20000;

    private final int maxUnitBytes;
    private final BooleanSupplier paused;

    /** Only the most recently attached track is relayed. */
    private Object attached;
    private LongSupplier position;

    /**
     * Stops raised outside poll wait here, and the next poll or close emits them before anything
     * else.
     */
    private final List<Send<V>> pendingStops = new ArrayList<>();

    private VideoRelayState<V>.Run run;
    private boolean closed;
    private long tooLarge;
    private int firstTooLargeBytes;
    private long shed;

    public VideoRelayState(int maxUnitBytes, BooleanSupplier paused) {
        this.maxUnitBytes = maxUnitBytes;
        this.paused = paused;
    }

    /** A track attached, replacing any previous one and stopping its run. */
    public synchronized void attach(Object track, LongSupplier position) {
        if (closed) {
            return;
        }
        // The new track gets no run until begin.
        closeRun();
        attached = track;
        this.position = position;
    }

    /**
     * The track detached. Only the attached track may unbind itself. When it was reclaimed and its run was not
     * voided, the run freezes at its position with its queue cleared; otherwise the run stops.
     */
    public synchronized void detach(Object track, boolean reclaimed) {
        // Tracks are compared by identity, so a stale track cannot detach its successor.
        if (closed || track != attached) {
            return;
        }
        attached = null;
        position = null;
        if (run == null) {
            return;
        }
        // A frozen run keeps its viewers and sends clocks at its last position. No more frames
        // arrive because no track is attached.
        if (reclaimed && !run.voided) {
            run.frozen = true;
            run.finished = false;
            clearQueue(run);
        } else {
            closeRun();
        }
    }

    /**
     * The track is seeking, so everything still queued for the old position is stale and the run accepts no
     * more pictures.
     */
    public synchronized void seeking(Object track) {
        if (closed || track != attached || run == null) {
            return;
        }
        // A voided run accepts no frames and no end, and poll sends it only START items.
        run.voided = true;
        clearQueue(run);
    }

    /** The attached track gave up its pictures: its run stops. */
    public synchronized void abandon(Object track) {
        if (closed || track != attached) {
            return;
        }
        closeRun();
    }

    /** The picture ended: unbinds the track and stops its run. */
    public synchronized void endPicture() {
        if (closed) {
            return;
        }
        attached = null;
        position = null;
        closeRun();
    }

    /** Starts a new run for the attached track, accepting its frames. */
    public synchronized void begin(Object track, int trackGeneration, long startMillis) {
        if (closed || track != attached) {
            return;
        }
        // Any current run is replaced without a STOP. Viewers rejoin the new run as arrivals and
        // get its START. Paused is sampled here so the first poll does not see it as a change.
        run = new Run(trackGeneration, startMillis, paused.getAsBoolean());
    }

    public synchronized Accepted accept(Object track, int trackGeneration, long ptsMillis, boolean keyframe, byte[] data) {
        Run current = run;
        if (closed || track != attached || current == null || current.trackGeneration != trackGeneration
                || current.voided || current.finished) {
            return Accepted.IGNORED;
        }
        if (data.length > maxUnitBytes) {
            // Only the first refused size is kept.
            if (tooLarge++ == 0) {
                firstTooLargeBytes = data.length;
            }
            // The refused unit leaves a gap before the next queued one.
            current.gapPending = true;
            return Accepted.TOO_LARGE;
        }
        current.queue.addLast(new Unit(ptsMillis, keyframe, data, current.gapPending));
        current.gapPending = false;
        current.queuedBytes += data.length;
        // Each pass drops at least one unit, so the loop ends. A single unit over MAX_QUEUED_BYTES
        // is shed here as well.
        while (current.overBound()) {
            shedOldestGroup(current);
        }
        return Accepted.QUEUED;
    }

    public synchronized void end(Object track, int trackGeneration) {
        Run current = run;
        if (closed || track != attached || current == null || current.trackGeneration != trackGeneration
                || current.voided) {
            return;
        }
        // No more frames are accepted. Poll stops the run once the queue drains and the playhead
        // reaches the last picture.
        current.finished = true;
    }

    /** Whether a run is active that viewers could receive. */
    public synchronized boolean wantsAudience() {
        return !closed && run != null;
    }

    // The driver's clock: every delivery is produced here, in order.

    public synchronized void poll(long nowNanos, Collection<? extends V> audience, List<Send<V>> out) {
        // Emitted even when closed or without a run, so stops from attach, abandon or close are
        // never lost.
        out.addAll(pendingStops);
        pendingStops.clear();
        Run current = run;
        if (closed || current == null) {
            return;
        }
        if (!current.voided && !current.frozen) {
            // Frozen and voided runs keep their last position.
            current.position = current.tracker.reportedPosition(position.getAsLong());
        }
        // Departed viewers are dropped. The LinkedHashMap keeps recipients in arrival order.
        current.viewers.keySet().retainAll(audience);
        List<V> arrivals = new ArrayList<>();
        for (V v : audience) {
            if (!current.viewers.containsKey(v)) {
                current.viewers.put(v, new Viewer());
                arrivals.add(v);
            }
        }
        if (!arrivals.isEmpty()) {
            // New viewers start at this run's generation and get a clock right after.
            out.add(new Send<>(Kind.START, current.generation, 0, false, NONE, arrivals));
            current.clockDue = true;
        }
        // A voided run sends no frames or clocks until it is replaced.
        if (current.voided) {
            return;
        }
        sendDuePictures(current, out);
        boolean isPaused = paused.getAsBoolean();
        if (isPaused != current.wasPaused) {
            current.wasPaused = isPaused;
            current.clockDue = true;
        }
        // The subtraction compares nanoTime-style values correctly across wrap. clockDue starts
        // true, so the first poll always sends.
        if (current.clockDue || nowNanos - current.nextClockNanos >= 0) {
            current.clockDue = false;
            current.nextClockNanos = nowNanos + CLOCK_INTERVAL_NANOS;
            // The interval is restarted even when nobody is watching.
            if (!current.viewers.isEmpty()) {
                out.add(new Send<>(Kind.CLOCK, current.generation, current.position, isPaused, NONE,
                        viewersOf(current)));
            }
        }
        // A finished run stops once its queue is sent and the playhead has reached its last picture.
        if (current.finished && current.queue.isEmpty() && current.position >= current.lastSentMillis) {
            // lastSentMillis starts at Long.MIN_VALUE, so a finished run that never sent a picture
            // stops on its first empty poll.
            stop(current, out);
            run = null;
        }
    }

    /** Stops the run and latches the relay shut. */
    public synchronized void close(List<Send<V>> out) {
        if (closed) {
            return;
        }
        closeRun();
        out.addAll(pendingStops);
        pendingStops.clear();
        closed = true;
        attached = null;
        position = null;
    }

    /** How many units were refused as too large, and the size of the first. */
    public synchronized long tooLargeUnits() {
        return tooLarge;
    }

    public synchronized int firstTooLargeBytes() {
        return firstTooLargeBytes;
    }

    /** How many queued units were shed under the queue bounds. */
    public synchronized long shedUnits() {
        return shed;
    }

    private void sendDuePictures(Run current, List<Send<V>> out) {
        // With the playhead at 10000, units stamped up to 10600 are released.
        long due = current.position + LOOKAHEAD_MILLIS;
        Unit unit;
        while ((unit = current.queue.peekFirst()) != null && unit.ptsMillis() <= due) {
            current.queue.pollFirst();
            current.queuedBytes -= unit.data().length;
            // The max keeps this from going back when timestamps arrive out of order.
            current.lastSentMillis = Math.max(current.lastSentMillis, unit.ptsMillis());
            List<V> to = new ArrayList<>(current.viewers.size());
            for (Map.Entry<V, Viewer> e : current.viewers.entrySet()) {
                Viewer viewer = e.getValue();
                if (unit.keyframe()) {
                    // A keyframe lets every viewer decode again.
                    viewer.awaitingKeyframe = false;
                } else if (unit.afterGap()) {
                    viewer.awaitingKeyframe = true;
                }
                if (!viewer.awaitingKeyframe) {
                    to.add(e.getKey());
                }
            }
            // A unit no viewer can decode is still consumed.
            if (!to.isEmpty()) {
                out.add(new Send<>(Kind.FRAME, current.generation, unit.ptsMillis(), unit.keyframe(),
                        unit.data(), to));
            }
        }
    }

    /**
     * Drops the oldest unit and everything after it up to the next keyframe, so the queue again starts at a
     * keyframe.
     */
    private void shedOldestGroup(Run current) {
        // At least one unit goes even when the head is a keyframe, then the rest of its group
        // follows.
        do {
            Unit dropped = current.queue.pollFirst();
            current.queuedBytes -= dropped.data().length;
            shed++;
        } while (!current.queue.isEmpty() && !current.queue.peekFirst().keyframe());
        // If some units remain, the queue now starts at a keyframe and no gap is needed.
        if (current.queue.isEmpty()) {
            // The next unit queued follows the dropped ones.
            current.gapPending = true;
        }
    }

    private void clearQueue(Run current) {
        current.queue.clear();
        current.queuedBytes = 0;
    }

    /** Stops the current run, queueing its stop for the next poll. */
    private void closeRun() {
        if (run != null) {
            stop(run, pendingStops);
            run = null;
        }
    }

    private void stop(Run run, List<Send<V>> out) {
        // No STOP goes out for a run nobody was watching.
        if (!run.viewers.isEmpty()) {
            out.add(new Send<>(Kind.STOP, run.generation, 0, false, NONE, viewersOf(run)));
        }
    }

    private List<V> viewersOf(Run current) {
        return new ArrayList<>(current.viewers.keySet());
    }

    private record Unit(long ptsMillis, boolean keyframe, byte[] data, boolean afterGap) {
    }

    /** Per-viewer state: a new viewer waits for a keyframe first. */
    private static final class Viewer {
        boolean awaitingKeyframe = true;
    }

    /** One run of a track: its queue, its viewers and its playhead. */
    private final class Run {
        /**
         * Counted across all relays and unrelated to trackGeneration, so every run gets a distinct
         * generation.
         */
        final int generation = GENERATIONS.incrementAndGet();
        final int trackGeneration;

        final SeekTracker tracker = new SeekTracker();
        final ArrayDeque<Unit> queue = new ArrayDeque<>();
        long queuedBytes;
        final Map<V, Viewer> viewers = new LinkedHashMap<>();
        boolean finished;
        boolean voided;
        boolean frozen;
        boolean gapPending;
        long position;
        long lastSentMillis = Long.MIN_VALUE;
        /**
         * The first poll sends a clock immediately.
         */
        boolean clockDue = true;
        long nextClockNanos;
        boolean wasPaused;

        Run(int trackGeneration, long startMillis, boolean paused) {
            this.trackGeneration = trackGeneration;
            this.position = startMillis;
            this.wasPaused = paused;
            tracker.requested(startMillis);
        }

        boolean overBound() {
            if (queue.size() > MAX_QUEUED_UNITS || queuedBytes > MAX_QUEUED_BYTES) {
                return true;
            }
            // Span from the oldest to the newest stamp. For example, 1000 and 21001 exceed the
            // 20000 ms bound.
            return queue.size() > 1 && queue.peekLast().ptsMillis() - queue.peekFirst().ptsMillis() > MAX_QUEUED_MILLIS;
        }
    }
}
