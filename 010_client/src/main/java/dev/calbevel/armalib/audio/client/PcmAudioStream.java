package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;
import dev.calbevel.armalib.audio.pcm.PcmFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

import org.lwjgl.BufferUtils;

/**
 * Bridges a {@link dev.calbevel.armalib.audio.pcm.PcmFeed} to Minecraft's streamed-audio pump.
 *
 * <p>Each call hands back as many samples as the feed has ready, up to what the caller will
 * take and one scratch chunk, as signed 16-bit little-endian PCM.
 */
final class PcmAudioStream implements class_4234 {
	/** Length of the scratch chunk, in milliseconds of audio. */
	static final int CHUNK_MILLIS = 100;

	/**
	 * Length of the silence emitted when the feed has nothing ready but is not drained yet,
	 * instead of ending the stream. Each such pass is recorded on the feed as an underrun.
	 */
	static final int SILENCE_MILLIS = 50;

	private final PcmFeed feed;
	private final AudioFormat format;
	private final short[] scratch;

	PcmAudioStream(PcmFeed feed) {
		this.feed = feed;
		PcmFormat sent = feed.format();
		this.format = new AudioFormat(sent.sampleRate(), 16, sent.channels(), true, false);
		// Holds one chunk of samples, so no call returns more than this many.
		this.scratch = new short[sent.samples(CHUNK_MILLIS)];
	}

	@Override
	public AudioFormat method_19719() {
		return format;
	}

	@Override
	public ByteBuffer method_19720(int capacity) {
		int channels = feed.format().channels();
		// Capacity is in bytes, two per sample. For example, 4098 bytes in stereo gives 2049
		// samples, which is trimmed below to 2048.
		int offered = Math.min(capacity / Short.BYTES, scratch.length);
		// Offer whole frames only.
		offered -= offered % channels;
		int frames = feed.read(scratch, offered);
		if (frames == 0) {
			if (feed.isDrained()) {
				// `null` is the end of the stream.
				return null;
			}

			// The feed is not drained yet, so silence keeps the stream open instead of ending it.
			feed.recordUnderrun();
			// Capped so the silence fits in the scratch array.
			frames = Math.min(feed.format().samples(SILENCE_MILLIS), scratch.length);
			Arrays.fill(scratch, 0, frames, (short) 0);
		}

		ByteBuffer buffer = BufferUtils.createByteBuffer(frames * Short.BYTES);
		buffer.asShortBuffer().put(scratch, 0, frames);
		return buffer;
	}

	@Override
	public void close() {
		// Closing the stream releases the feed it was built on.
		feed.release();
	}
}
