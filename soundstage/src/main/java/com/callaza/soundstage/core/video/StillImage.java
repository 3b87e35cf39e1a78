package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A still picture: what kind it is and how large, read from the front of the file.
 */
public final class StillImage {
	/** No side of an image larger than this is shown. */
	public static final int MAX_SIDE = 8192;
	/** 8192 by 8192. */
	public static final long MAX_PIXELS = (long) MAX_SIDE * MAX_SIDE;

	/** How much of a file may be read to find its size. */
	public static final int MAX_HEADER_BYTES = 1 << 20;

	/**
	 * Values from 0 to 255, compared with what read() returns.
	 */
	private static final int[] PNG_SIGNATURE = {137, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

	public enum Type {
		PNG("png_pipe"),
		JPEG("jpeg_pipe");

		/** The ffmpeg demuxer for this type. */
		public final String demuxer;

		Type(String demuxer) {
			this.demuxer = demuxer;
		}
	}

	/** What a header said: {@code 0} where no size was found, which does not fit either. */
	public record Header(Type type, int width, int height) {
		public boolean fits() {
			// A size of 0 from an unread header fails here. So do -1 from a header cut off early
			// and values clamped to Integer.MAX_VALUE.
			return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE;
		}
	}

	private StillImage() {
	}

	/** Whether a name ends in a png or jpeg extension. */
	public static boolean isImageName(String name) {
		if (name == null) return false;

		// Locale.ROOT keeps the lower-casing independent of the default locale.
		String lower = name.toLowerCase(Locale.ROOT);

		return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
	}

	/** The picture type a Content-Type names, or null for anything else. */
	public static Type ofContentType(String contentType) {
		if (contentType == null) return null;

		// Parameters after ';', such as a charset, are ignored.
		int parameters = contentType.indexOf(';');

		String type = (parameters < 0 ? contentType : contentType.substring(0, parameters))
				.strip().toLowerCase(Locale.ROOT);

		return switch (type) {
			case "image/png", "image/x-png" -> Type.PNG;
			case "image/jpeg", "image/jpg", "image/pjpeg" -> Type.JPEG;
			default -> null;
		};
	}

	/**
	 * The type and size from the front of a picture, or {@code null} if it is neither a
	 * png nor a jpeg.
	 */
	public static Header read(InputStream in) throws IOException {
		// Every read below stops after MAX_HEADER_BYTES, as if the stream had ended.
		Bounded stream = new Bounded(in);

		int first = stream.read();
		if (first == 0xFF) return stream.read() == 0xD8 ? jpeg(stream) : null;
		// An empty stream reads -1 here and gives null.
		if (first != PNG_SIGNATURE[0]) return null;

		for (int i = 1; i < PNG_SIGNATURE.length; i++) {
			if (stream.read() != PNG_SIGNATURE[i]) return null;
		}

		// The first chunk must be IHDR: skip its length, then check its type.
		stream.int32();
		if (stream.read() != 'I' || stream.read() != 'H' || stream.read() != 'D' || stream.read() != 'R') {
			return new Header(Type.PNG, 0, 0);
		}

		// Masked to read as unsigned: -1 from a short stream becomes 4294967295. Anything over
		// Integer.MAX_VALUE is clamped below, and fits() refuses it.
		long width = stream.int32() & 0xFFFFFFFFL;
		long height = stream.int32() & 0xFFFFFFFFL;
		return new Header(Type.PNG, (int) Math.min(Integer.MAX_VALUE, width),
				(int) Math.min(Integer.MAX_VALUE, height));
	}

	private static Header jpeg(Bounded stream) throws IOException {
		while (true) {
			int marker = stream.read();
			// The stream or the byte limit ran out before any frame header was found.
			if (marker < 0) return new Header(Type.JPEG, 0, 0);
			// Bytes outside a segment are skipped one by one until the next 0xFF.
			if (marker != 0xFF) continue;

			// A marker can be preceded by any number of fill bytes.
			while (marker == 0xFF) marker = stream.read();
			if (marker < 0 || marker == 0xD9 || marker == 0xDA) {
				// End of image or start of scan: no frame header was found.
				return new Header(Type.JPEG, 0, 0);
			}
			// Markers without a length field.
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) continue;

			int length = stream.int16();
			// The length counts its own two bytes, hence this check and the skip of length - 2. An
			// ended stream gives -1, which also fails here.
			if (length < 2) return new Header(Type.JPEG, 0, 0);

			if (isStartOfFrame(marker)) {
				// Precision, then height and width.
				stream.read();
				// An ended stream gives -1 here, which fits() refuses.
				int height = stream.int16();
				int width = stream.int16();
				return new Header(Type.JPEG, width, height);
			}

			stream.skip(length - 2);
		}
	}

	/** The start-of-frame markers; not the huffman table, JPG extension or arithmetic coding markers. */
	private static boolean isStartOfFrame(int marker) {
		return marker >= 0xC0 && marker <= 0xCF
				&& marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
	}

	/** A stream that ends after {@link #MAX_HEADER_BYTES} bytes. */
	private static final class Bounded {
		private final InputStream in;
		private int consumed;

		Bounded(InputStream in) {
			this.in = in;
		}

		int read() throws IOException {
			// Once the limit is reached, nothing more is read from the wrapped stream.
			if (consumed >= MAX_HEADER_BYTES) return -1;
			int value = in.read();
			if (value >= 0) consumed++;
			return value;
		}

		int int16() throws IOException {
			int high = read();
			int low = read();
			// Big-endian, as both formats store them; -1 if either byte is missing.
			return high < 0 || low < 0 ? -1 : (high << 8) | low;
		}

		int int32() throws IOException {
			int value = 0;
			for (int i = 0; i < 4; i++) {
				int b = read();
				if (b < 0) return -1;
				// A first byte of 0x80 or more makes the result negative, so callers mask it.
				value = (value << 8) | b;
			}
			return value;
		}

		void skip(int count) throws IOException {
			for (int i = 0; i < count; i++) {
				if (read() < 0) return;
			}
		}
	}
}
