package com.callaza.soundstage.core;

/**
 * Platform-free speaker identity: a block position.
 */
public record SpeakerId(int x, int y, int z) {
	// 26|12|26 bit layout: x in the top 26 bits, z in the middle 26, y in the low 12
	private static final int BITS_XZ = 26, BITS_Y = 12;
	private static final long MASK_XZ = (1L << BITS_XZ) - 1, MASK_Y = (1L << BITS_Y) - 1;

	public static SpeakerId of(int x, int y, int z) {
		return new SpeakerId(x, y, z);
	}

	public long asLong() {
		// x and z keep only their low 26 bits (-33554432 to 33554431) and y its low 12 (-2048 to
		// 2047). Values outside these ranges do not survive the round trip through fromLong.
		return ((x & MASK_XZ) << (BITS_Y + BITS_XZ)) | (y & MASK_Y) | ((z & MASK_XZ) << BITS_Y);
	}

	public static SpeakerId fromLong(long value) {
		// Each field is shifted left to the top of the long, then arithmetic-shifted right, which
		// sign-extends it back. For x that means shifting left 0 and right 38.
		int x = (int) (value << (64 - BITS_XZ - BITS_Y - BITS_XZ) >> (64 - BITS_XZ));
		int y = (int) (value << (64 - BITS_Y) >> (64 - BITS_Y));
		int z = (int) (value << (64 - BITS_Y - BITS_XZ) >> (64 - BITS_XZ));
		return new SpeakerId(x, y, z);
	}

	@Override
	public String toString() {
		return x + "," + y + "," + z;
	}
}
