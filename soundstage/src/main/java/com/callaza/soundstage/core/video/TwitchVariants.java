package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The variants of a Twitch stream's master playlist, and which one to watch.
 *
 * A variant without a picture, or with a codec that is neither H.264 nor HEVC, is
 * skipped.
 */
public final class TwitchVariants {
	/** The highest frame rate a variant may have to count as at most thirty. */
	static final double HOUSE_MAX_FRAME_RATE = 30.5;

	private TwitchVariants() {
	}

	/**
	 * One variant.
	 *
	 * @param name       the variant's {@code VIDEO} name, or an empty string when it has none
	 * @param height     0 when there is no picture
	 * @param frameRate  0 when it says nothing
	 * @param codecs     the variant's codecs exactly as written
	 * @param uri        the line that followed the variant's attributes
	 */
	public record Variant(String name, int width, int height, double frameRate, String codecs, String uri) {
		/** Carries a picture. */
		public boolean hasPicture() {
			// Height 0 means RESOLUTION was missing, malformed or not positive.
			return height > 0;
		}

		/** Whether a codec is {@code avc1} or {@code avc3}. */
		public boolean isH264() {
			return codec("avc1", "avc3") != null;
		}

		public boolean isHevc() {
			return codec("hvc1", "hev1") != null;
		}

		/** A picture in H.264 or HEVC. */
		public boolean isReadable() {
			return hasPicture() && (isH264() || isHevc());
		}

		/**
		 * The H.264 profile byte (66 baseline, 77 main, 100 high), or {@code -1} for a
		 * codec without one.
		 */
		public int h264Profile() {
			String codec = codec("avc1", "avc3");
			// Needs 'avc1.' or 'avc3.' followed by two hex digits: 'avc1.4D401F' gives 0x4D, which
			// is 77, main.
			if (codec == null || codec.length() < 7 || codec.charAt(4) != '.') return -1;

			try {
				// The two hex digits after the period are the profile.
				return Integer.parseInt(codec.substring(5, 7), 16);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/** Main profile at no more than thirty frames a second. */
		public boolean looksHouse() {
			return h264Profile() == 0x4D && atMostThirty();
		}

		boolean atMostThirty() {
			// 30.5 lets 29.97 and 30 through. An unknown rate of 0 does not count.
			return frameRate > 0 && frameRate <= HOUSE_MAX_FRAME_RATE;
		}

		private String codec(String... accepted) {
			// Each comma-separated entry is matched by prefix, ignoring case and surrounding
			// spaces; the first match wins.
			for (String codec : codecs.split(",")) {
				String trimmed = codec.strip().toLowerCase(Locale.ROOT);
				for (String name : accepted) {
					if (trimmed.startsWith(name)) return trimmed;
				}
			}

			return null;
		}
	}

	/**
	 * Reads the variants out of a master playlist's lines: each {@code #EXT-X-STREAM-INF}
	 * line with the next line that is not a comment.
	 */
	public static List<Variant> parse(String[] lines) {
		List<Variant> variants = new ArrayList<>();
		String pending = null;

		for (String raw : lines) {
			// Stripping also removes a trailing carriage return.
			String line = raw.strip();
			if (line.isEmpty()) continue;

			// A second STREAM-INF before any URI replaces the first.
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				pending = line.substring("#EXT-X-STREAM-INF:".length());
				continue;
			}
			// Other tags between a STREAM-INF and its URI are skipped.
			if (line.startsWith("#")) continue;
			// A URI with no STREAM-INF before it is ignored.
			if (pending == null) continue;

			variants.add(variant(pending, line));
			pending = null;
		}

		return variants;
	}

	/**
	 * The variant to watch.
	 * <p>
	 * When the stream cannot be re-encoded, only readable main-profile variants at no more
	 * than thirty frames a second and no taller than {@code maxHeight} are taken, the
	 * tallest first. Otherwise the tallest readable variant that fits is taken, or the
	 * smallest if none fits; among those of that height, main-profile ones are preferred,
	 * then those at no more than thirty frames a second, then H.264, then the lower frame
	 * rate.
	 *
	 * @return empty when no variant qualifies
	 */
	public static Optional<Variant> choose(List<Variant> variants, int maxHeight, boolean reencodable) {
		if (!reencodable) {
			// Empty when nothing passes. Otherwise the tallest wins, and at equal height the lower
			// frame rate.
			return variants.stream()
					.filter(v -> v.isReadable() && v.looksHouse() && v.height() <= maxHeight)
					.max(Comparator.comparingInt(Variant::height)
							.thenComparingDouble(v -> -v.frameRate()));
		}

		List<Variant> usable = variants.stream().filter(Variant::isReadable).toList();
		if (usable.isEmpty()) return Optional.empty();

		// Example: heights 1080, 720 and 480 with maxHeight 720 give 720. With maxHeight 360 none
		// fit, so 480 is taken.
		List<Variant> fitting = usable.stream().filter(v -> v.height() <= maxHeight).toList();

		// Nothing fits: the smallest there is.
		int height = fitting.isEmpty()
				? usable.stream().mapToInt(Variant::height).min().orElseThrow()
				: fitting.stream().mapToInt(Variant::height).max().orElseThrow();

		// Every readable variant of that height competes, and ties are broken in the order below.
		// max keeps the greatest, so the negated frame rate favours the lower one.
		return usable.stream()
				.filter(v -> v.height() == height)
				.max(Comparator.comparingInt((Variant v) -> v.looksHouse() ? 1 : 0)
						.thenComparingInt(v -> v.atMostThirty() ? 1 : 0)
						.thenComparingInt(v -> v.isH264() ? 1 : 0)
						.thenComparingDouble(v -> -v.frameRate()));
	}

	private static Variant variant(String attributes, String uri) {
		String name = "";
		int width = 0;
		int height = 0;
		double frameRate = 0;
		String codecs = "";

		for (String[] attribute : attributes(attributes)) {
			String value = attribute[1];
			switch (attribute[0]) {
				// When an attribute is repeated, the later one wins.
				case "VIDEO" -> name = value;
				case "CODECS" -> codecs = value;
				// Missing, malformed, zero, negative or non-finite rates all become 0.
				case "FRAME-RATE" -> frameRate = parseDouble(value);
				case "RESOLUTION" -> {
					// Only a lowercase x after at least one character splits the value:
					// '1920x1080' gives 1920 by 1080.
					int x = value.indexOf('x');
					if (x > 0) {
						width = parseInt(value.substring(0, x));
						height = parseInt(value.substring(x + 1));
						// A side that is 0 or less, or that cannot be parsed, zeroes both, so
						// hasPicture() is false.
						if (width <= 0 || height <= 0) {
							width = 0;
							height = 0;
						}
					}
				}
				default -> {
				}
			}
		}

		return new Variant(name, width, height, frameRate, codecs, uri);
	}

	/**
	 * Splits an attribute list into key and value pairs, keeping commas inside quoted
	 * values.
	 */
	private static List<String[]> attributes(String text) {
		List<String[]> pairs = new ArrayList<>();

		int i = 0;
		while (i < text.length()) {
			int equals = text.indexOf('=', i);
			// Trailing text without '=' is dropped.
			if (equals < 0) break;

			String key = text.substring(i, equals).strip();
			int at = equals + 1;

			String value;
			// A quoted value is kept as written, commas and spaces included. An unclosed quote
			// runs to the end.
			if (at < text.length() && text.charAt(at) == '"') {
				int close = text.indexOf('"', at + 1);
				if (close < 0) close = text.length();

				value = text.substring(at + 1, close);
				at = close + 1;
			} else {
				int end = text.indexOf(',', at);
				if (end < 0) end = text.length();

				value = text.substring(at, end).strip();
				at = end;
			}

			pairs.add(new String[]{key, value});

			// After a quoted value, anything up to the next comma is discarded.
			int comma = text.indexOf(',', at);
			if (comma < 0) break;

			i = comma + 1;
		}

		return pairs;
	}

	private static int parseInt(String text) {
		try {
			// Text that cannot be parsed, or is out of int range, gives 0.
			return Integer.parseInt(text.strip());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double parseDouble(String text) {
		try {
			double value = Double.parseDouble(text.strip());
			return Double.isFinite(value) && value > 0 ? value : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
