package com.callaza.soundstage.core.video;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Decoded pictures waiting for the video clock to reach their presentation time, keyed by it.
 * Pictures may be added out of order (a stream with B-frames decodes them ahead of their time);
 * they are handed out in time order, and the newest one the clock has reached wins.
 *
 * <p>A picture handed out or given to a {@code release} callback belongs to the caller again.
 * Not thread-safe: the caller holds its own lock around every call.
 *
 * @param <T> the picture, typically a pooled buffer
 */
public final class DecodedFrames<T> {

    private final TreeMap<Long, T> held = new TreeMap<>();

    /** Whether a picture has been handed out since the last clear. */
    private boolean showing;
    private long shownPts;

    /**
     * Holds a picture until its time. Returns {@code false}, keeping nothing, for a picture no
     * later than the one shown, which can never be shown now, or for a second picture at a time
     * already held.
     */
    public boolean add(long ptsMillis, T frame) {
        if (showing && ptsMillis <= shownPts || held.containsKey(ptsMillis)) {
            return false;
        }
        held.put(ptsMillis, frame);
        return true;
    }

    /**
     * The newest held picture whose time the clock has reached, removed and handed over, or
     * {@code null} when none has come due and the shown picture stays. Older due pictures go to
     * {@code release}. For example, with pictures at 0, 40 and 80 ms and the clock at 50, the
     * one at 40 is returned, 0 is released and 80 stays.
     */
    public T frameFor(double clockMillis, Consumer<T> release) {
        Map.Entry<Long, T> due = held.floorEntry(floorMillis(clockMillis));
        if (due == null) {
            return null;
        }
        releaseBefore(due.getKey(), release);
        held.remove(due.getKey());
        showing = true;
        shownPts = due.getKey();
        return due.getValue();
    }

    /** The time of the picture last handed out, or 0 when none has been since the last clear. */
    public long shownPtsMillis() {
        return showing ? shownPts : 0;
    }

    /**
     * Releases the held pictures the clock has passed that {@link #frameFor} would never return:
     * every due picture but the newest, which it returns next.
     */
    public void discardUnreachable(double clockMillis, Consumer<T> release) {
        Long newestDue = held.floorKey(floorMillis(clockMillis));
        if (newestDue != null) {
            releaseBefore(newestDue, release);
        }
    }

    /** Releases every held picture and forgets the shown one, so any time is accepted again. */
    public void clear(Consumer<T> release) {
        held.values().forEach(release);
        held.clear();
        showing = false;
        shownPts = 0;
    }

    /** How many pictures are held. */
    public int size() {
        return held.size();
    }

    private void releaseBefore(long ptsMillis, Consumer<T> release) {
        Map<Long, T> older = held.headMap(ptsMillis, false);
        older.values().forEach(release);
        older.clear();
    }

    /**
     * The clock as a whole millisecond to compare times with: a picture at 40 ms is due from 40.0
     * on. A clock that is not a number has reached nothing.
     */
    private static long floorMillis(double clockMillis) {
        return Double.isNaN(clockMillis) ? Long.MIN_VALUE : (long) Math.floor(clockMillis);
    }
}
