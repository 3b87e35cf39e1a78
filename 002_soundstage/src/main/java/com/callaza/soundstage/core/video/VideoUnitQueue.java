package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;

/**
 * Timestamped video units between the demuxer thread that fills it and the presentation clock that drains it: a decoder
 * is never handed a droppable difference frame, a catch-up jumps to the newest keyframe rather than chasing the backlog
 * decode by decode, and the memory it may hold is bounded so that a demuxer that outruns a stalled audio line sheds the
 * frames nobody will see rather than the RAM that was carrying them. Not thread-safe: one thread fills it and one
 * drains it.
 */
public final class VideoUnitQueue {

	/** How far ahead of the presentation clock a unit may already be handed out. */
	public static final long DECODE_AHEAD_MILLIS = 150;

	/** Behind a unit by more than this, the queue jumps to a later keyframe rather than decoding the backlog. */
	public static final long SKIP_BEHIND_MILLIS = 1_000;

	/**
	 * One presentation unit the demuxer has read: its instant on the film's own timeline, whether it decodes on its
	 * own, and the bytes that carry it to the decoder.
	 */
	public record Unit(long ptsMillis, boolean keyframe, byte[] data) {
	}

	/** The most units held at once: a minute at 30 fps. */
	static final int MAX_UNITS = 60 * 30;

	/** The most bytes held at once. */
	static final long MAX_BYTES = 32L * 1024 * 1024;

	/**
	 * The deque's order is arrival order; keyframe searches take it to be presentation order too.
	 */
	private final ArrayDeque<Unit> units = new ArrayDeque<>();
	/**
	 * The summed data length of the held units, kept equal by poll and clear; shed() is triggered
	 * on it.
	 */
	private long bytes;
	private boolean awaitingKeyframe = true;
	private long skips;

	public void offer(Unit unit) {
		// While a keyframe is awaited and nothing is held, a difference frame is refused at once.
		// Once a keyframe is held, later difference frames queue behind it.
		if (awaitingKeyframe && units.isEmpty() && !unit.keyframe()) {
			return;
		}
		units.addLast(unit);
		bytes += unit.data().length;
		// Shedding drops everything before the newest held keyframe past the head. With none,
		// everything goes and a keyframe is awaited again.
		if (units.size() > MAX_UNITS || bytes > MAX_BYTES) {
			shed();
		}
	}

	/**
	 * The next unit, if it may be presented now, or null. A clock more than {@link #SKIP_BEHIND_MILLIS} past the head
	 * jumps to the newest keyframe it has reached; a head more than {@link #DECODE_AHEAD_MILLIS} ahead of the clock
	 * waits.
	 */
	public Unit next(double clockMillis) {
		dropUntilKeyframe(); // presented it would freeze; the decoder never sees a droppable difference
		Unit unit = units.peekFirst();
		// A NaN clock hands out nothing.
		if (unit == null || Double.isNaN(clockMillis)) {
			return null;
		}
		// For example, with the head at 2000 and the clock at 3100 (1100 behind), the queue jumps
		// to the newest keyframe at or before 3100. With none, the late head is handed out as it
		// is.
		if (clockMillis - unit.ptsMillis() > SKIP_BEHIND_MILLIS && skipTo(clockMillis)) {
			unit = units.peekFirst();
		}
		// For example, a head at 1200 waits while the clock is below 1050, and is due from 1050
		// on.
		if (unit.ptsMillis() > clockMillis + DECODE_AHEAD_MILLIS) {
			return null;
		}
		return poll();
	}

	/**
	 * How long until the head unit may be handed out, or infinity when there is nothing that could be.
	 */
	public double millisUntilDue(double clockMillis) {
		Unit unit = units.peekFirst();
		// A non-keyframe head while a keyframe is awaited would be dropped by next, never handed
		// out.
		if (unit == null || (awaitingKeyframe && !unit.keyframe()) || Double.isNaN(clockMillis)) {
			return Double.POSITIVE_INFINITY;
		}
		// For example, a head at 1200 with the clock at 1000 is due in 50 ms. It is zero once
		// next() would hand it out.
		return Math.max(0.0, unit.ptsMillis() - DECODE_AHEAD_MILLIS - clockMillis);
	}

	/**
	 * Reseat the queue on the newest keyframe past the head at or before the clock; failing that, when the head is not
	 * a keyframe, wait for one.
	 */
	public void keepFromLatestKeyframe(double clockMillis) {
		if (Double.isNaN(clockMillis)) {
			return;
		}
		int keeper = newestKeyframePastHead(clockMillis);
		// keeper is never 0, since the head is never a candidate; -1 means none was found.
		if (keeper > 0) {
			for (int dropped = 0; dropped < keeper; dropped++) {
				poll();
			}
		} else if (!units.isEmpty() && !units.peekFirst().keyframe()) {
			awaitKeyframe();
		}
	}

	/** Drops everything before the next keyframe and hands out nothing until one is held. */
	public void awaitKeyframe() {
		// The flag is set first, because dropUntilKeyframe does nothing without it.
		awaitingKeyframe = true;
		dropUntilKeyframe();
	}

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

	/**
	 * Times the presentation left the cadence of the clock and jumped to a later key frame, for that freeze to be
	 * reported rather than left to be inferred.
	 */
	public long skips() {
		return skips;
	}

	private Unit poll() {
		var unit = units.pollFirst();
		if (unit != null) {
			bytes -= unit.data().length;
		}
		return unit;
	}

	private void dropUntilKeyframe() {
		if (!awaitingKeyframe) {
			return;
		}
		while (!units.isEmpty() && !units.peekFirst().keyframe()) {
			poll();
		}
		if (!units.isEmpty()) {
			// With nothing left, the flag stays set, so offer keeps refusing difference frames
			// until a keyframe arrives.
			awaitingKeyframe = false;
		}
	}

	private boolean skipTo(double clockMillis) {
		int keeper = newestKeyframePastHead(clockMillis);
		if (keeper < 0) {
			return false;
		}
		for (int dropped = 0; dropped < keeper; dropped++) {
			poll();
		}
		// Only jumps made by next() are counted, not sheds or keepFromLatestKeyframe.
		skips++;
		return true;
	}

	private void shed() {
		// An unbounded instant picks the newest held keyframe past the head, whatever its time.
		int keeper = newestKeyframePastHead(Double.POSITIVE_INFINITY);
		if (keeper < 0) {
			clear();
			return;
		}
		for (int dropped = 0; dropped < keeper; dropped++) {
			poll();
		}
	}

	/**
	 * The position of the newest key frame past the head and at or before the given instant, or -1 when there is none.
	 */
	private int newestKeyframePastHead(double atOrBeforeMillis) {
		int keeper = -1;
		int position = 0;
		for (var candidate : units) { // arrival order is taken as presentation order
			// The head is excluded, so any jump drops at least one unit. The position found equals
			// the number of units to drop before it.
			if (position > 0 && candidate.keyframe() && candidate.ptsMillis() <= atOrBeforeMillis) {
				keeper = position;
			}
			position++;
		}
		return keeper;
	}
}
