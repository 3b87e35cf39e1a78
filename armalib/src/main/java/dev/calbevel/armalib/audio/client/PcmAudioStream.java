package dev.calbevel.armalib.audio.client;

import dev.calbevel.armalib.audio.pcm.PcmFeed;
import dev.calbevel.armalib.audio.pcm.PcmFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Feeds a {@link PcmFeed}'s decoded samples to Minecraft's sound engine one chunk at a time.
 *
 * <p>A {@code null} from {@code read} means the feed has ended; any other shortfall is served with
 * silence, so an underrun stretches the audio instead of ending it.
 */
final class PcmAudioStream implements AudioStream {

    /** How much audio the scratch buffer holds, and so the most handed over per pull. */
    static final int CHUNK_MILLIS = 100;

    /** How much silence to hand over when the feed has nothing yet but has not ended. */
    static final int SILENCE_MILLIS = 50;

    private final PcmFeed feed;
    private final AudioFormat format;
    private final short[] scratch;

    PcmAudioStream(final PcmFeed feed) {
        this.feed = feed;
        final PcmFormat pcm = feed.format();
        // Signed 16-bit little-endian, matching the short samples the feed writes into scratch.
        this.format = new AudioFormat(pcm.sampleRate(), 16, pcm.channels(), true, false);
        this.scratch = new short[pcm.samples(CHUNK_MILLIS)];
    }

    @Override
    public AudioFormat getFormat() {
        return this.format;
    }

    @Override
    public ByteBuffer read(final int size) {
        // Round down to whole interleaved frames, so the channels are never split across two pulls.
        final int channels = this.feed.format().channels();
        // size counts bytes, so halve it for 16-bit samples and cap at the scratch buffer; e.g.
        // 4410 bytes gives 2205 samples.
        final int requested = Math.min(size / Short.BYTES, this.scratch.length);
        // For stereo, 2205 becomes 2204, so both channels of the last frame arrive together.
        final int frames = requested - requested % channels;

        int samples = this.feed.read(this.scratch, frames);
        if (samples == 0) {
            if (this.feed.isDrained()) {
                // The feed has ended.
                return null;
            }

            // Not the end yet: record the underrun and serve a short stretch of silence.
            this.feed.recordUnderrun();
            // Silence is capped at the scratch length too, so it never writes past the buffer.
            samples = Math.min(this.feed.format().samples(SILENCE_MILLIS), this.scratch.length);
            Arrays.fill(this.scratch, 0, samples, (short) 0);
        }

        // Two bytes per sample, sized to exactly what was read or filled with silence.
        final ByteBuffer buffer = BufferUtils.createByteBuffer(samples * Short.BYTES);
        buffer.asShortBuffer().put(this.scratch, 0, samples);
        return buffer;
    }

    @Override
    public void close() {
        // Closing the stream releases the feed, as stopPlaying does.
        this.feed.release();
    }
}
