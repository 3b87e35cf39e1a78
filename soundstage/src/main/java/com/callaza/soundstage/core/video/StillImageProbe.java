package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerDetectionResult;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerHints;
import com.sedmelluq.discord.lavaplayer.container.MediaContainerProbe;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.SeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/**
 * Identifies a png or jpeg picture for Lavaplayer by reading its header.
 * <p>
 * A picture is only taken once its size has been read, and refused if it is too large.
 * This server cannot run ffmpeg, so creating a track for one fails with a message.
 */
public final class StillImageProbe implements MediaContainerProbe {
	public static final String NAME = "soundstage-image";

	/** The author given to a picture. */
	public static final String AUTHOR = "Image";

	public static final String TOO_LARGE =
			"That image is larger than 8192 by 8192 pixels, or its size cannot be read.";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean matchesHints(MediaContainerHints hints) {
		// A null mime type gives null from ofContentType, so no match.
		return hints != null && StillImage.ofContentType(hints.mimeType) != null;
	}

	@Override
	public MediaContainerDetectionResult probe(AudioReference reference, SeekableInputStream inputStream)
			throws IOException {
		// Reads at most MAX_HEADER_BYTES from the stream's current position.
		StillImage.Header header = StillImage.read(inputStream);

		// Neither png nor jpeg: this probe does not claim the file.
		if (header == null) return null;

		// A recognised picture whose size is too large or could not be read is refused with
		// TOO_LARGE, not passed on.
		if (!header.fits()) return MediaContainerDetectionResult.unsupportedFormat(this, TOO_LARGE);

		// Marked as a stream, with length Long.MAX_VALUE and the identifier as the URI.
		AudioTrackInfo info = new AudioTrackInfo(
				titleOf(reference.identifier, "Image"),
				AUTHOR,
				Long.MAX_VALUE,
				reference.identifier,
				true,
				reference.identifier,
				null,
				null);

		// The enum name is stored as the parameters, and type() turns it back with valueOf, so the
		// two must agree.
		return MediaContainerDetectionResult.supportedFormat(this, header.type().name(), info);
	}

	@Override
	public AudioTrack createTrack(String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream) {
		LoggerFactory.getLogger("Soundstage")
				.warn("Soundstage: an image is shown through ffmpeg, which this server cannot run.");

		throw new FriendlyException("This server can't show images.", FriendlyException.Severity.COMMON, null);
	}

	public static StillImage.Type type(MediaContainerDescriptor descriptor) {
		if (descriptor == null || !(descriptor.probe instanceof StillImageProbe)) return null;

		try {
			return StillImage.Type.valueOf(descriptor.parameters);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The file name from an identifier's path, decoded and without its extension, or
	 * {@code fallback} if there is none.
	 */
	static String titleOf(String identifier, String fallback) {
		try {
			// The raw path is split on '/' before decoding, so an encoded slash stays part of the
			// name.
			String path = new URI(identifier).getRawPath();
			if (path == null) return fallback;

			String name = path.substring(path.lastIndexOf('/') + 1);
			// URLDecoder also turns '+' into a space.
			name = URLDecoder.decode(name, StandardCharsets.UTF_8);

			int dot = name.lastIndexOf('.');
			// dot > 0 keeps a leading dot: '.png' stays '.png', and 'a.b.jpg' becomes 'a.b'.
			if (dot > 0) name = name.substring(0, dot);

			return name.isBlank() ? fallback : name;
		} catch (Exception e) {
			return fallback;
		}
	}
}
