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
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Wraps a Lavaplayer probe so a video whose container it finds but cannot play is still
 * named, marked to be read through ffmpeg.
 * <p>
 * This server cannot run ffmpeg, so creating such a track fails with a message instead
 * of playing silence. Anything else is left to the wrapped probe.
 */
public final class SilentVideoProbe implements MediaContainerProbe {
	/** The parameters a file that has to go through ffmpeg is handed back with. */
	public static final String THROUGH_FFMPEG = "ffmpeg";

	/** The containers this applies to. */
	public static final Set<String> CONTAINERS = Set.of("mp4", "matroska/webm");

	private final MediaContainerProbe inner;

	public SilentVideoProbe(MediaContainerProbe inner) {
		this.inner = inner;
	}

	@Override
	public String getName() {
		// The name and hints are the wrapped probe's, so this one stands in for it.
		return inner.getName();
	}

	@Override
	public boolean matchesHints(MediaContainerHints hints) {
		return inner.matchesHints(hints);
	}

	@Override
	public MediaContainerDetectionResult probe(AudioReference reference, SeekableInputStream inputStream)
			throws IOException {
		MediaContainerDetectionResult result = inner.probe(reference, inputStream);

		// Only a container that was found but cannot be played, and is not a reference, is taken
		// over. Everything else, null included, is the wrapped probe's answer unchanged.
		if (result == null || !result.isContainerDetected() || result.isSupportedFile() || result.isReference()) {
			return result;
		}

		// The length is Long.MAX_VALUE and the track is not marked as a stream. The identifier
		// doubles as the URI.
		AudioTrackInfo info = new AudioTrackInfo(
				StillImageProbe.titleOf(reference.identifier, "Unknown title"),
				"Unknown artist",
				Long.MAX_VALUE,
				reference.identifier,
				false,
				reference.identifier,
				null,
				null);

		// THROUGH_FFMPEG as the parameters is what createTrack and throughFfmpeg look for.
		return MediaContainerDetectionResult.supportedFormat(this, THROUGH_FFMPEG, info);
	}

	@Override
	public AudioTrack createTrack(String parameters, AudioTrackInfo trackInfo, SeekableInputStream inputStream) {
		if (THROUGH_FFMPEG.equals(parameters)) {
			LoggerFactory.getLogger("Soundstage")
					.warn("Soundstage: a video's sound can only be read through ffmpeg, which this server cannot run.");
			throw new FriendlyException(
					"This server can't play that video's sound.",
					FriendlyException.Severity.COMMON,
					null);
		}
		// Any other parameters belong to the wrapped probe.
		return inner.createTrack(parameters, trackInfo, inputStream);
	}

	public static boolean throughFfmpeg(MediaContainerDescriptor descriptor) {
		// Both this probe and the parameters must match; a null descriptor gives false.
		return descriptor != null
				&& descriptor.probe instanceof SilentVideoProbe
				&& THROUGH_FFMPEG.equals(descriptor.parameters);
	}
}
