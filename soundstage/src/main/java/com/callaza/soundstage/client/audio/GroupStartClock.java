package com.callaza.soundstage.client.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Start-on-group: every member of a group plays by one claimed device time — the first
 * to claim wins, the rest read what won — and members' sources are held until the whole
 * group has arrived, or until a time limit passes.
 */
public final class GroupStartClock {

    /**
     * -1 means unclaimed, so the first claim fills it.
     */
    private final AtomicLong deviceNanos = new AtomicLong(-1L);
    private final AtomicInteger played = new AtomicInteger();
    /**
     * Guarded by this object's monitor; drain() is only reached from synchronized methods.
     */
    private final List<Integer> held = new ArrayList<>();
    private int expected;
    private boolean sealed;
    /** When the first of the held arrived — the hold limit runs from there. */
    private long firstHeldNanos;

    /** The one clock the whole group plays by: the first to ask keeps it, later askers
     *  get the winner's. */
    long claim(long proposed) {
        // compareAndSet makes concurrent claimers agree: exactly one proposal is stored, and every
        // caller returns it.
        deviceNanos.compareAndSet(-1L, proposed);
        return deviceNanos.get();
    }

    /** The buffer index the next joiner of this group takes. */
    int nextIndex() { return played.getAndIncrement(); }

    /** One more member is expected in the group. */
    synchronized void expectOne() { expected++; }

    /** No further members will be expected. */
    synchronized void seal() { sealed = true; }

    /**
     * A member's source is held; returns all held sources once the sealed group is
     * complete, otherwise {@code null}.
     */
    synchronized int[] hold(int source, long nowNanos) {
        held.add(source);
        // Set only while it is still 0; the hold limit is measured from this time.
        if (firstHeldNanos == 0L) firstHeldNanos = nowNanos;
        // Before seal(), a full group still waits, because more members may yet be expected.
        return sealed && held.size() >= expected ? drain() : null;
    }

    /**
     * Releases the held sources when the group is complete or the first has been held
     * for the limit, otherwise {@code null}.
     */
    synchronized int[] releaseIfDue(long nowNanos, long windowNanos) {
        if (held.isEmpty()) return null;
        // For example, with a window of HOLD_LIMIT_NANOS, members still held 150 ms after the
        // first are released, whether or not the group is complete.
        if ((sealed && held.size() >= expected) || nowNanos - firstHeldNanos >= windowNanos) return drain();
        return null;
    }

    private int[] drain() {
        int[] sources = new int[held.size()];
        for (int i = 0; i < sources.length; i++) sources[i] = held.get(i);
        held.clear();
        return sources;
    }

    /** How long the first held member waits for the stragglers. */
    static final long HOLD_LIMIT_NANOS = 150_000_000L;
}
