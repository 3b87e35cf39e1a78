package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.SeekTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * What a shared picture player knows, and what it is told to do about it.
 *
 * <h2>The shape</h2>
 *
 * <p>{@code poll} and {@code close} hand out {@code Send}s; the state itself never sends anything.
 * Every state transition here is made under the state's lock.
 *
 * <p>The queue is a picture-unit deque gated on the audio clock: a unit is released once it is at
 * most {@link #LOOKAHEAD_MILLIS} ahead of the audio position.
 *
 * <h2>Seeks</h2>
 *
 * <p>Jumping the audio invokes {@link #seeking}: the run is voided, its backlog and kept pictures
 * are dropped, and nothing more is sent for it. A new run is opened with {@link #begin}.
 *
 * <h2>Watching is the demand</h2>
 *
 * <p>Pictures go only to viewers whose player is watching, starting at a keyframe or with a replay
 * of the kept pictures.
 */
public final class VideoRelayState<V> {
    /** How far ahead of the audio clock a picture may be released to the relay. */
    public static final long LOOKAHEAD_MILLIS = 600;

    /** The interval between clock sends. */
    public static final long CLOCK_INTERVAL_NANOS = 500_000_000;

    /** How much video may ever queue ahead — the hard ceiling; see {@link Run#overBound}. */
    public static final long MAX_QUEUED_MILLIS = 20_000;

    /**
     * Exceeding any of the three bounds sheds whole groups from the front of the queue; see
     * overBound.
     */
    static final int MAX_QUEUED_UNITS = 1_800;
    static final long MAX_QUEUED_BYTES = 32 * 1024 * 1024;

    /** Why a picture was not handed to the state. */
    public enum Accepted {
        QUEUED, IGNORED,
        /** Larger than the unit limit; dropped. */
        TOO_LARGE
    }

    /** What a send tells its viewers. */
    public enum Kind {
        /** Opens the run for its viewers. */
        START,
        /** A picture; the only kind that carries video bytes. */
        FRAME,
        /** The audio clock, carrying the paused state. */
        CLOCK,
        /** Closes the run. */
        STOP
    }

    /**
     * Work for the audience, produced by {@code poll}/{@code close}. {@code data} is borrowed and
     * immutable; {@code millis} and {@code flag} carry the timestamp and keyframe bit for
     * {@code FRAME}, the position and paused state for {@code CLOCK}, and nothing for {@code START}
     * and {@code STOP}.
     */
    public record Send<P>(
            Kind kind, int generation, long millis, boolean flag, byte[] data, List<P> to) { }

    /** The empty payload of sends that carry no picture. */
    private static final byte[] NONE = new byte[0];

    /**
     * Static, so run generations are distinct across every state in the process, not just within
     * one.
     */
    private static final AtomicInteger GENERATIONS = new AtomicInteger();

    private final int maxUnitBytes;
    private final BooleanSupplier paused;
    private final Function<? super V, UUID> idOf;

    private Object attached;
    private LongSupplier position;
    private Run run;
    /** STOPs from closed runs, handed out by the next {@code poll} or {@code close}. */
    private final List<Send<V>> pendingStops = new ArrayList<>();
    private boolean closed;
    private long tooLarge;
    /** The size of the first oversize unit. */
    private int firstTooLargeBytes;
    /**
     * Counts units, not groups.
     */
    private long shed;

    /** The share's pictures, feeding whoever is waiting and everyone who joins later. */
    private final PictureWatchers watchers = new PictureWatchers();

    public VideoRelayState(int maxUnitBytes, BooleanSupplier paused, Function<? super V, UUID> idOf) {
        this.maxUnitBytes = maxUnitBytes;
        this.paused = paused;
        this.idOf = idOf;
    }

    /** Marks a player as watching or not. */
    public synchronized boolean watch(UUID player, boolean watching) {
        if (closed) return false;
        return watchers.request(player, watching);
    }

    /** Forgets a watcher the group no longer contains. */
    public synchronized void forgetWatcher(UUID player) {
        watchers.forget(player);
    }

    /** Whether a player is watching. */
    public synchronized boolean watching(UUID player) {
        return watchers.watching(player);
    }

    /**
     * Points the state at a track and its audio position. Any open run is closed first, because it
     * belongs to a different stream now.
     */
    public synchronized void attach(Object track, LongSupplier position) {
        if (closed) return;
        // The old run's STOP goes into pendingStops and reaches its viewers on the next poll or
        // close.
        closeRun();
        this.attached = track;
        this.position = position;
    }

    /**
     * Lets go of the attached track. When {@code reclaimed} and the run is not voided, the run
     * freezes on its last picture and its backlog is dropped; otherwise the run is closed.
     */
    public synchronized void detach(Object track, boolean reclaimed) {
        // Compared by identity: a call for a track that is no longer attached is ignored.
        if (closed || track != attached) return;
        attached = null;
        position = null;
        if (run == null) return;
        if (reclaimed && !run.voided) {
            // Frozen, not stale: position stops advancing and so does lastSentMillis.
            run.frozen = true;
            // Cleared so poll never STOPs a frozen run. With attached now null, end() cannot set
            // it again, so only attach, abandon-style closes or endPicture end the run.
            run.finished = false;
            clearQueue(run);
        } else {
            closeRun();
        }
    }

    /**
     * The audio position is about to jump. The run is voided so its position stops advancing, and
     * the backlog and kept pictures are dropped.
     */
    public synchronized void seeking(Object track) {
        if (closed || track != attached || run == null) return;
        // Until begin opens a new run, accept and end ignore this run, and poll sends it nothing
        // but STARTs.
        run.voided = true;
        clearQueue(run);
        watchers.dropPictures();
    }

    /** Closes the run of the attached track. */
    public synchronized void abandon(Object track) {
        if (closed || track != attached) return;
        closeRun();
    }

    /** Lets go of whatever track is attached and closes the run. */
    public synchronized void endPicture() {
        if (closed) return;
        attached = null;
        position = null;
        closeRun();
    }

    /** Opens a run for the attached track, starting at {@code startMillis}. */
    public synchronized void begin(Object track, int trackGeneration, long startMillis) {
        if (closed || track != attached) return;
        // The new run has no viewers, so the whole audience gets START on the next poll. The pause
        // state is sampled now so that poll does not treat the current state as a change.
        run = new Run(trackGeneration, startMillis, paused.getAsBoolean());
        watchers.dropPictures();
    }

    /** Queues a decoded unit for the current run. */
    public synchronized Accepted accept(Object track, int trackGeneration, long ptsMillis,
                                        boolean keyframe, byte[] data) {
        Run r = run;
        // A unit from an older decode of the same track carries a stale trackGeneration and is
        // ignored.
        if (closed || track != attached || r == null
                || r.trackGeneration != trackGeneration || r.voided || r.finished) return Accepted.IGNORED;
        if (data.length > maxUnitBytes) {
            // Only this unit is dropped; the next one is marked as following a gap.
            if (tooLarge++ == 0) firstTooLargeBytes = data.length;
            r.gapPending = true;
            return Accepted.TOO_LARGE;
        }
        r.queue.addLast(new Unit(ptsMillis, keyframe, data, r.gapPending));
        r.gapPending = false;
        r.queuedBytes += data.length;
        // Shed whole groups until the queue is back within bounds.
        while (r.overBound()) shedOldestGroup(r);
        return Accepted.QUEUED;
    }

    /** The source has delivered everything it will. The run may STOP once it plays out. */
    public synchronized void end(Object track, int trackGeneration) {
        Run r = run;
        if (closed || track != attached || r == null
                || r.trackGeneration != trackGeneration || r.voided) return;
        r.finished = true;
    }

    /** Whether there is a run a listener could be told about. */
    public synchronized boolean wantsAudience() {
        return !closed && run != null;
    }

    /**
     * One pass of the loop: reconcile the audience, release the pictures that are due, heartbeat
     * the clock, and close the run once it is over.
     */
    public synchronized void poll(long nowNanos, Collection<? extends V> audience, List<Send<V>> out) {
        // STOPs left by closed runs go out first.
        out.addAll(pendingStops);
        pendingStops.clear();
        Run r = run;
        // Pending STOPs go out even when closed or without a run.
        if (closed || r == null) return;

        // Skipped when voided or frozen. After detach, position is null; a voided run keeps the
        // position it had before the jump.
        if (!r.voided && !r.frozen) r.position = r.tracker.reportedPosition(position.getAsLong());

        // Departed viewers are dropped silently; no STOP is sent to them.
        r.viewers.keySet().retainAll(audience);
        List<V> arrivals = null;
        for (V viewer : audience) {
            if (!r.viewers.containsKey(viewer)) {
                (arrivals == null ? arrivals = new ArrayList<>() : arrivals).add(viewer);
                // A new viewer starts not watching and awaiting a keyframe; startWatchers picks up
                // its watching state.
                r.viewers.put(viewer, new Viewer());
            }
        }
        if (arrivals != null) {
            out.add(new Send<>(Kind.START, r.generation, 0, false, NONE, arrivals));
            // Stays set through voided polls until a clock can go out.
            r.clockDue = true;
        }

        if (r.voided) return;  // Nothing may be sent while the file is not the one playing.

        // Before sendDuePictures, so a replay reaches new watchers ahead of the pictures released
        // this pass.
        startWatchers(r, nowNanos, out);

        sendDuePictures(r, out);
        watchers.keepFrom(r.position);
        boolean isPaused = trackPause(r, out);
        sendClock(r, nowNanos, isPaused, out);

        if (!r.finished || !r.queue.isEmpty()) return;
        // For example, with lastSentMillis 12000 and position 11800, the run waits; a run that
        // sent nothing stops at once.
        if (r.position < r.lastSentMillis) return;  // The last pictures sent have not played yet.
        stop(r, out);
        // This STOP went straight to out, so nothing is left pending.
        run = null;
        watchers.dropPictures();
    }

    /** Forgets everything; deferred session notifications are handed over so none are lost. */
    public synchronized void close(List<Send<V>> out) {
        if (closed) return;
        closeRun();
        // After closeRun, which is what puts the final STOP into pendingStops.
        out.addAll(pendingStops);
        pendingStops.clear();
        closed = true;
        attached = null;
        position = null;
        watchers.clear();
    }

    public synchronized long tooLargeUnits() {
        return tooLarge;
    }

    /** The size of the first oversize unit. */
    public synchronized int firstTooLargeBytes() {
        return firstTooLargeBytes;
    }

    public synchronized long shedUnits() {
        return shed;
    }

    /**
     * Brings each viewer's watching state in line with the watchers, and replays the kept pictures
     * to viewers who just started watching and may have a replay.
     */
    private void startWatchers(Run r, long nowNanos, List<Send<V>> out) {
        List<V> starting = null;
        for (Map.Entry<V, Viewer> e : r.viewers.entrySet()) {
            Viewer v = e.getValue();
            boolean wanted = watchers.watching(idOf.apply(e.getKey()));
            if (wanted == v.watching) continue;
            v.watching = wanted;
            // Deltas must not reach a viewer before a keyframe.
            v.awaitingKeyframe = true;
            if (wanted) (starting == null ? starting = new ArrayList<>() : starting).add(e.getKey());
        }
        if (starting == null) return;
        List<PictureWatchers.Picture> replay = watchers.pictures();
        // With nothing kept, starting viewers wait for the next keyframe in sendDuePictures.
        if (replay.isEmpty()) return;
        List<V> opening = new ArrayList<>(starting.size());
        for (V v : starting) if (watchers.mayReplay(idOf.apply(v), nowNanos)) opening.add(v);
        // Viewers refused a replay stay awaiting a keyframe.
        if (opening.isEmpty()) return;
        for (PictureWatchers.Picture p : replay)
            out.add(new Send<>(Kind.FRAME, r.generation, p.ptsMillis(), p.keyframe(), p.data(), opening));
        // Cleared so the deltas released after the replay reach these viewers.
        for (V v : opening) r.viewers.get(v).awaitingKeyframe = false;
    }

    /** Releases pictures up to the look-ahead and records them as the feed. */
    private void sendDuePictures(Run r, List<Send<V>> out) {
        // For example, at position 10000 every unit stamped at or before 10600 is released.
        long due = r.position + LOOKAHEAD_MILLIS;
        Unit unit;
        while ((unit = r.queue.peekFirst()) != null && unit.ptsMillis() <= due) {
            r.queue.pollFirst();
            r.queuedBytes -= unit.data().length;
            // max, so an out-of-order timestamp cannot pull the end condition backwards.
            r.lastSentMillis = Math.max(r.lastSentMillis, unit.ptsMillis());
            // Every released unit is recorded, even when no viewer is watching.
            watchers.sent(unit.ptsMillis(), unit.keyframe(), unit.afterGap(), unit.data());
            List<V> to = new ArrayList<>(r.viewers.size());
            for (Map.Entry<V, Viewer> e : r.viewers.entrySet()) {
                Viewer v = e.getValue();
                if (!v.watching) continue;
                if (unit.keyframe()) v.awaitingKeyframe = false;
                else if (unit.afterGap()) v.awaitingKeyframe = true;
                if (!v.awaitingKeyframe) to.add(e.getKey());
            }
            if (!to.isEmpty()) {
                out.add(new Send<>(Kind.FRAME, r.generation, unit.ptsMillis(), unit.keyframe(),
                        unit.data(), to));
            }
        }
    }

    /** Notes a change in the paused state so a clock goes out at once; returns the paused state. */
    private boolean trackPause(Run r, List<Send<V>> out) {
        boolean p = paused.getAsBoolean();
        if (p == r.wasPaused) return p;
        r.wasPaused = p;
        r.clockDue = true;
        return p;
    }

    private void sendClock(Run r, long nowNanos, boolean isPaused, List<Send<V>> out) {
        // Due on schedule, or early when clockDue is set.
        if (!r.clockDue && nowNanos - r.nextClockNanos < 0) return;
        r.clockDue = false;
        r.nextClockNanos = nowNanos + CLOCK_INTERVAL_NANOS;
        // The schedule advances even with no viewers to tell.
        if (r.viewers.isEmpty()) return;
        out.add(new Send<>(Kind.CLOCK, r.generation, r.position, isPaused, NONE,
                viewersOf(r)));
    }

    private void shedOldestGroup(Run r) {
        // do-while: the head is dropped even if it is a keyframe, then everything up to the next
        // keyframe. For example, K D D K D leaves K D.
        do {
            Unit dropped = r.queue.pollFirst();
            r.queuedBytes -= dropped.data().length;
            shed++;
        } while (!r.queue.isEmpty() && !r.queue.peekFirst().keyframe());
        // With nothing left, the next unit follows a gap.
        if (r.queue.isEmpty()) r.gapPending = true;
    }

    private void clearQueue(Run r) {
        r.queue.clear();
        r.queuedBytes = 0;
    }

    private void closeRun() {
        if (run != null) {
            // Left pending; handed out by the next poll or close.
            stop(run, pendingStops);
            run = null;
        }
        // Kept pictures are dropped even when there was no run.
        watchers.dropPictures();
    }

    /** One STOP for the run, not one per departing viewer. */
    private void stop(Run r, List<Send<V>> out) {
        if (r.viewers.isEmpty()) return;
        out.add(new Send<>(Kind.STOP, r.generation, 0, false, NONE, viewersOf(r)));
    }

    private List<V> viewersOf(Run r) {
        // A copy, so later changes to the viewer map do not alter sends already handed out.
        return new ArrayList<>(r.viewers.keySet());
    }

    private record Unit(long ptsMillis, boolean keyframe, byte[] data, boolean afterGap) {
    }

    /** Mutable, and only ever touched under the state's lock. */
    private static final class Viewer {
        /** Mirrors the watchers' state for this viewer. */
        boolean watching;
        boolean awaitingKeyframe = true;
    }

    private final class Run {
        final int generation = GENERATIONS.incrementAndGet();
        final int trackGeneration;
        final SeekTracker tracker = new SeekTracker();
        final ArrayDeque<Unit> queue = new ArrayDeque<>();
        long queuedBytes;
        /** Insertion-ordered: keeps sends in arrival order. */
        final Map<V, Viewer> viewers = new LinkedHashMap<>();

        boolean finished;
        boolean voided;
        /** On while audio holds on its last picture. */
        boolean frozen;
        /** One unit came out of the feed, so the next one cannot be treated as contiguous. */
        boolean gapPending;
        long position;
        // The newest timestamp sent; a run that sent nothing can stop at any position.
        long lastSentMillis = Long.MIN_VALUE;
        long nextClockNanos;
        /**
         * The first poll sends a clock at once.
         */
        boolean clockDue = true;
        boolean wasPaused;

        Run(int trackGeneration, long startMillis, boolean paused) {
            this.trackGeneration = trackGeneration;
            this.position = startMillis;
            this.wasPaused = paused;
            tracker.requested(startMillis);
        }

        boolean overBound() {
            if (queue.size() > MAX_QUEUED_UNITS || queuedBytes > MAX_QUEUED_BYTES) return true;
            // For example, with the first unit at 1000 and the last at 21001, the span of 20001 is
            // over the bound.
            return queue.size() > 1
                    && queue.peekLast().ptsMillis() - queue.peekFirst().ptsMillis() > MAX_QUEUED_MILLIS;
        }
    }
}
