package com.callaza.soundstage.core;

/**
 * Smooths broadcast-head advances into one continuous timeline. Packets carrying sequence numbers arrive in bursts,
 * so the head is read off an anchor (sequence, wall-clock) pair projected forward at one frame per 20 ms, and the
 * anchor moves only when an arriving sequence disagrees with that projection by more than a small deadband.
 */
public final class SmoothedHead {

	/** Nanoseconds per frame, the unit the clock is denominated in. */
	private static final long FRAME_NANOS = 20_000_000L;

	/** How far, in frames, an arriving seq may differ from the projection before the anchor is moved. */
	public static final long REBASE_DEADBAND_FRAMES = 2;

	/**
	 * baseSeq of -1 means no anchor has been seen. An observed seq of -1 is therefore
	 * indistinguishable from the unseeded state.
	 */
	private long baseSeq = -1L, baseNanos;

	/**
	 * Records the newest broadcast seq and the wall-clock it arrived at.
	 *
	 * @param seq the broadcast sequence number of the frame just received
	 * @param nanoTime the {@link System#nanoTime()} at which that frame arrived
	 */
	public synchronized void observe(long seq, long nanoTime) {
		// The first observation seeds the anchor without any projection check.
		if (baseSeq == -1L) {
			baseSeq = seq;
			baseNanos = nanoTime;
			return;
		}

		// Rebase only when the arrival disagrees with the clock's own projection; otherwise the anchor stays put.
		if (Math.abs(seq - predict(nanoTime)) > REBASE_DEADBAND_FRAMES) {
			// Example: anchor seq 100 at t0. At t0+100 ms the projection is 105, so seq 107 keeps
			// the anchor (difference 2) and seq 108 moves it (difference 3).
			baseSeq = seq;
			baseNanos = nanoTime;
		}
	}

	/**
	 * Returns the head frame as of {@code nanoTime}, interpolated from the last anchor, or {@code -1} before any has
	 * been seen.
	 *
	 * @param nanoTime the {@link System#nanoTime()} at which to read the head
	 * @return the smoothed head frame number at {@code nanoTime}, or {@code -1} before the first anchor
	 */
	public synchronized long currentFrame(long nanoTime) {
		if (baseSeq == -1L) return -1L;

		return predict(nanoTime);
	}

	/**
	 * Returns the head frame as of {@code nanoTime} as a {@code double}, keeping the fractional part that
	 * {@link #currentFrame} drops.
	 *
	 * @param nanoTime the {@link System#nanoTime()} at which to read the head
	 * @return smoothed head frame number at {@code nanoTime}, with {@link Double#NaN} signaling "no anchor seen yet"
	 */
	public synchronized double currentFrameExact(long nanoTime) {
		if (baseSeq == -1L) return Double.NaN;

		// Example: 30 ms after an anchor at seq 100 this gives 101.5, where currentFrame gives
		// 101.
		return baseSeq + (nanoTime - baseNanos) / (double) FRAME_NANOS;
	}

	/**
	 * Projects the anchor forward to {@code nanoTime} with integer division, dropping fractional frames.
	 *
	 * @param nanoTime the {@link System#nanoTime()} at which to interpolate from the last anchor
	 * @return the predicted frame number at {@code nanoTime}
	 */
	private long predict(final long nanoTime) {
		// Long division truncates toward zero. A nanoTime 30 ms before the anchor gives baseSeq -
		// 1, not baseSeq - 2.
		return baseSeq + (nanoTime - baseNanos) / FRAME_NANOS;
	}

	/**
	 * Forgets the anchor, so the next {@link #observe seq} re-seeds the timeline.
	 */
	public synchronized void reset() {
		// baseNanos keeps its old value. The next observe overwrites it when it re-seeds.
		baseSeq = -1L;
	}
}
