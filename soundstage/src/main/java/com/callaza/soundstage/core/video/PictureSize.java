package com.callaza.soundstage.core.video;

import java.util.List;

/**
 * The size a picture is sent at, from the displays it is shown on.
 *
 * A picture is never made bigger than its source, and never bigger than the 16:9 area
 * of the model's ceiling height.
 */
public final class PictureSize {
	/** Standard heights a copy is encoded at, largest first. */
	static final int[] STEPS = {1080, 720, 480};
	/**
	 * A picture counts as reaching a step when that step is at most this share of its
	 * equivalent height.
	 */
	static final double MOST_OF_A_STEP = 0.90;

	private PictureSize() {}

	/** A display's size in blocks, and whether the picture fills it or fits inside it. */
	public record Display(int widthBlocks, int heightBlocks, boolean fill) {}

	/** The size a copy is sent at, in pixels, and its bitrate. */
	public record Copy(int width, int height, int kbps) {

		public long pixels() {
			// Widened to long before multiplying so large sides cannot overflow int.
			return (long) width * height;
		}

		/** The 16:9 height with the same pixel area as this copy. */
		public int equivalentHeight() {
			return PictureSize.equivalentHeight(width, height);
		}
	}

	/** The displays a picture is shown on, and whether they are known at all. */
	public record Target(List<Display> displays, boolean known) {
		/** Nothing is known about the displays. */
		public static final Target UNKNOWN = new Target(List.of(), false);

		public Target {
			// An unmodifiable copy, so later changes to the caller's list do not reach it.
			// List.copyOf rejects a null list or null entries.
			displays = List.copyOf(displays);
		}

		public static Target of(List<Display> displays) {
			return new Target(displays, true);
		}

		/** The height in blocks of the tallest display ({@code -1} if the displays are unknown). */
		public int tallestBlocks() {
			// -1 only when unknown. Known but empty gives 0, and so does a list of zero-height
			// displays.
			if (!known) return -1;
			int tallest = 0;
			for (Display display : displays) tallest = Math.max(tallest, display.heightBlocks());
			return tallest;
		}

		/** The height these displays are sent at, under a model's ceiling. */
		public int formatHeight(int capHeight) {
			return DisplayResolution.targetHeight(tallestBlocks(), capHeight);
		}

		/**
		 * The copy these displays are sent at, from a picture of {@code width} by
		 * {@code height} pixels under a model's ceiling.
		 */
		public Copy copy(int width, int height, int capHeight) {
			if (width <= 0 || height <= 0) {
				// No size known yet: assume a 16:9 picture at the ceiling height.
				width = PictureSize.sixteenByNineWidth(capHeight);
				height = capHeight;
			}
			// Unknown displays leave only the ceiling; known but empty ones are taken for 480.
			double scale = Double.POSITIVE_INFINITY;
			// Unknown displays keep the infinite scale, so only the source size and the ceiling
			// bound it.
			if (known) {
				// Starts at 0 so the largest display wins. If every display has a zero side, the
				// scale stays 0 and the copy is 2 by 2.
				scale = 0;
				if (displays.isEmpty()) {
					double next = 480.0;
					// Example: 1920 by 1080 gives min(853.3 / 1920, 480 / 1080) = 0.444, an 852 by
					// 480 copy.
					scale = Math.min(next * 16 / 9 / width, next / height);
				} else {
					for (Display display : displays) {
						scale = Math.max(scale, scaleFor(display, width, height));
					}
				}
			}
			// Never a picture bigger than the source.
			scale = Math.min(scale, 1);
			// Never more pixels than a 16:9 picture at the ceiling height.
			double capPixels = (double) capHeight * capHeight * 16 / 9;
			// Example: ceiling 720 and source 3840 by 2160 give sqrt(921600 / 8294400) = 1/3, a
			// 1280 by 720 copy.
			scale = Math.min(scale, Math.sqrt(capPixels / ((double) width * height)));
			width = even(width * scale);
			height = even(height * scale);
			return new Copy(width, height, FfmpegCommand.pictureBitrateKbps(equivalentHeight(width, height)));
		}
	}

	private static double scaleFor(Display display, int width, int height) {
		if (display.widthBlocks() <= 0 || display.heightBlocks() <= 0 || width <= 0 || height <= 0) {
			return 0;
		}
		// 240 pixels a block: a 4 by 2 block display is a 960 by 480 box.
		double perBlock = 16 * 15;
		double boxWidth = display.widthBlocks() * perBlock;
		double boxHeight = display.heightBlocks() * perBlock;
		// A display shorter than 480 pixels is raised to 480, keeping its shape.
		double floor = 480.0;
		// Example: a 1 by 1 block display is 240 by 240, raised to 480 by 480.
		if (boxHeight < floor) {
			boxWidth *= floor / boxHeight;
			boxHeight = floor;
		}
		double across = boxWidth / width;
		double down = boxHeight / height;
		// Fill covers the whole display; fit shows the whole picture.
		return display.fill() ? Math.max(across, down) : Math.min(across, down);
	}

	/** The even width that makes a picture of this height 16:9. */
	public static int sixteenByNineWidth(int height) {
		// Example: 720 gives 1280; 480 gives 853.3, rounded to the even 854.
		return (int) Math.round(height * 16 / 9.0 / 2) * 2;
	}

	/** The 16:9 height with the same pixel area as a width-by-height picture. */
	public static int equivalentHeight(int width, int height) {
		// Example: 1920 by 800 gives sqrt(864000) = 929.5, so 930.
		return (int) Math.round(Math.sqrt((double) width * height * 9 / 16));
	}

	/**
	 * The first step at or below {@link #MOST_OF_A_STEP} of the copy's equivalent
	 * height, or 0 if there is none.
	 */
	public static int stepBelow(Copy copy) {
		int height = copy.equivalentHeight();
		for (int step : STEPS) {
			// Example: equivalent height 1080 allows up to 972, so 720. 700 allows 630, so 480.
			// 500 allows 450, so 0.
			if (step <= height * MOST_OF_A_STEP) return step;
		}
		return 0;
	}

	/**
	 * Rounds down to an even number, never below 2: 853.33 becomes 852.
	 */
	private static int even(double pixels) {
		// The small epsilon keeps floating point error from dropping a whole pixel pair; at least 2.
		return Math.max(2, (int) Math.floor(pixels / 2 + 1e-6) * 2);
	}
}
