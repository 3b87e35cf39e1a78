package com.callaza.soundstage.core.video;

/**
 * The height a picture was last sent at, remembered for a while.
 */
public final class PictureStepMemory {
	/** How long a remembered height is kept: ten minutes. */
	public static final long KEEP_NANOS = 600_000_000_000L;
	/** No height recorded. */
	public static final int NO_PICTURE = -1;

	private int height;
	private long steppedNanos;

	/** Records the height just sent. */
	public synchronized void stepped(int height, long nanos) {
		this.height = height;
		this.steppedNanos = nanos;
	}

	/** The remembered height, or 0 if there is none or it is older than {@link #KEEP_NANOS}. */
	public synchronized int remembered(long nanos) {
		// Only 0 counts as nothing recorded, so a recorded NO_PICTURE comes back as -1.
		// Subtracting rather than comparing keeps the age right across a wrap of the nano clock.
		if (height == 0 || nanos - steppedNanos > KEEP_NANOS) return 0;
		return height;
	}
}
