package com.callaza.soundstage.core;

/**
 * Woofer dimensions of the speaker models and the aperture radius derived from them.
 */
public final class SpeakerGeometry {
	private SpeakerGeometry() {}

	public static final float MAIN_WOOFER_WIDTH_PX = 9.5f;
	public static final int MAIN_WOOFER_COUNT = 1;

	public static final float SATELLITE_WOOFER_WIDTH_PX = 5.2f;
	public static final int SATELLITE_WOOFER_COUNT = 1;

	public static final float CENTER_WOOFER_WIDTH_PX = 4.5f;
	public static final int CENTER_WOOFER_COUNT = 2;

	public static final float SUBWOOFER_WOOFER_WIDTH_PX = 13.5f;
	public static final int SUBWOOFER_WOOFER_COUNT = 1;

	public static final float PARTY_BOX_WOOFER_WIDTH_PX = 8.0f;
	public static final int PARTY_BOX_WOOFER_COUNT = 1;

	/** One block spans 16 pixels. */
	private static final float BLOCK_UNITS_PER_METRE = 16.0f;

	/** Effective radius as a fraction of the driver width. */
	private static final double EFFECTIVE_RADIUS_FACTOR = 0.39;

	/**
	 * Effective radius implied by a driver: a fraction of its width, times sqrt(N) for a stack of N drivers.
	 *
	 * @param wooferWidthPixels the per-driver face width in pixels
	 * @param wooferCount how many of that driver there are
	 * @return the equivalent piston radius in metres
	 */
	public static double apertureRadiusMetres(float wooferWidthPixels, int wooferCount) {
		// The width is divided by 16 pixels per block, taking one block as one metre. Example: the
		// main woofer is 9.5 / 16 × 0.39 ≈ 0.232 m.
		double widthBlocks = wooferWidthPixels / BLOCK_UNITS_PER_METRE;
		double freestandingRadius = EFFECTIVE_RADIUS_FACTOR * widthBlocks;
		// A stack of N same-diameter drivers acts as one larger piston.
		return freestandingRadius * Math.sqrt(wooferCount);
	}

}
