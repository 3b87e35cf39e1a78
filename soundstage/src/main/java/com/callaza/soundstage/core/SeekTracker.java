package com.callaza.soundstage.core;

/**
 * Bookkeeping for seeking: {@link #requested records} where the listener asked to jump, and
 * {@link #reportedPosition} holds that spot until the actual position comes close enough to it.
 */
public final class SeekTracker {

	/** How close to the target, in milliseconds, a reading must land before the correction retires. */
	public static final long SETTLED_MILLIS = 1500L;

	/** The target in flight, or {@code -1} when no correction is being applied. */
	private long target = -1L;

	/** Records a seek and starts holding the position at the target until the stream confirms it. */
	public void requested(long position) {
		// A new seek replaces any pending one. A negative position acts like clear, because a
		// negative target means no correction.
		target = position;
	}

	/** The position to report for an actual reading, bridging from a seek until the stream has landed on the target. */
	public long reportedPosition(long actualPosition) {
		if (target < 0) return actualPosition;

		// Example: with a target of 60000, a reading of 58600 retires the correction (1400 ≤
		// 1500), while 58000 still reports 60000.
		if (Math.abs(actualPosition - target) <= SETTLED_MILLIS) {
			target = -1L;
			return actualPosition; // the stream has landed
		}

		return target; // still catching up; hold the requested position
	}

	/** Drops any in-flight correction without waiting to confirm it. */
	public void clear() {
		target = -1L;
	}

	/** Whether a seek is still waiting for the stream to land. */
	public boolean isPending() {
		return target >= 0L;
	}
}
