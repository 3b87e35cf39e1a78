// Stand-in for Blaze3D's Channel: one source of the stand-in audio device, playing buffers pulled from an AudioStream.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used on the sound thread only, except {@link #stopped()}. Like an OpenAL streaming source it keeps
 * {@value #QUEUED_BUFFER_COUNT} buffers queued, refills one for each buffer played, and stops when it runs out.
 */
public class Channel {
    private static final Logger LOGGER = LoggerFactory.getLogger("Channel");
    private static final int QUEUED_BUFFER_COUNT = 4;
    private static final AtomicInteger SOURCES = new AtomicInteger();

    private final int source;
    private AudioStream stream;
    private AudioFormat format;
    private int streamingBufferSize;
    private final ArrayDeque<short[]> queued = new ArrayDeque<>();
    private int processed;
    /** The play position in the first queued buffer, in frames; fractional when resampling. */
    private double cursor;
    private boolean playing;
    private boolean destroyed;
    private volatile boolean stopped;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private Vec3 position = Vec3.ZERO;
    private boolean relative;
    /** Where a linearly attenuated source falls silent; 0 when it is not attenuated. */
    private float attenuationDistance;

    private Channel(int source) {
        this.source = source;
    }

    static Channel create() {
        return new Channel(SOURCES.incrementAndGet());
    }

    public void attachBufferStream(AudioStream stream) {
        if (destroyed) {
            close(stream);
            return;
        }
        this.stream = stream;
        this.format = stream.getFormat();
        if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            LOGGER.warn("Channel {} plays only signed 16-bit PCM, not {}", source, format);
            stop();
            return;
        }
        // A second of audio per buffer, as Minecraft asks for; a stream may hand over less.
        this.streamingBufferSize = (int) (format.getSampleRate() * format.getChannels() * Short.BYTES);
        pumpBuffers(QUEUED_BUFFER_COUNT);
    }

    public void play() {
        if (!destroyed && !stopped) playing = true;
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public boolean stopped() {
        return stopped;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setSelfPosition(Vec3 position) {
        this.position = position;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }

    public void linearAttenuation(float distance) {
        this.attenuationDistance = distance;
    }

    public void disableAttenuation() {
        this.attenuationDistance = 0.0F;
    }

    /** Replaces the buffers played since the last call with fresh ones from the stream. */
    public void updateStream() {
        if (stream != null && !stopped) pumpBuffers(removeProcessedBuffers());
    }

    private int removeProcessedBuffers() {
        int count = processed;
        processed = 0;
        return count;
    }

    private void pumpBuffers(int count) {
        for (int i = 0; i < count; i++) {
            ByteBuffer buffer;
            try {
                buffer = stream.read(streamingBufferSize);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to read from audio stream", e);
                return;
            }
            if (buffer == null) return;
            ByteBuffer bytes = buffer.duplicate().order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[bytes.remaining() / Short.BYTES / format.getChannels() * format.getChannels()];
            bytes.asShortBuffer().get(samples);
            if (samples.length > 0) queued.add(samples);
        }
    }

    /** The stream's rate, or 0 before a stream is attached. */
    int sampleRate() {
        return stream == null || stopped ? 0 : (int) format.getSampleRate();
    }

    /**
     * Adds this source's next {@code frames} frames, resampled to {@code rate}, to the mix. A mono source is
     * attenuated by its distance from the listener; a stereo one plays unplaced, as in OpenAL.
     */
    void mix(float[] left, float[] right, int frames, int rate, Vec3 listener) {
        if (!playing) return;
        int channels = format.getChannels();
        float gain = volume;
        if (attenuationDistance > 0.0F && channels == 1) {
            double distance = relative ? position.distanceTo(Vec3.ZERO) : position.distanceTo(listener);
            gain *= (float) Math.max(0.0, 1.0 - distance / attenuationDistance);
        }
        double step = format.getSampleRate() * pitch / rate;
        for (int i = 0; i < frames; i++) {
            short[] head = queued.peek();
            if (head == null) {
                // Out of buffers: the end of the stream, or a stream that fell behind. Either way the source stops.
                stop();
                return;
            }
            int frame = (int) cursor;
            float first = sample(head, frame, 0, channels);
            float second = channels == 1 ? first : sample(head, frame, 1, channels);
            left[i] += first * gain;
            right[i] += second * gain;
            cursor += step;
            while (head != null && cursor >= head.length / channels) {
                cursor -= head.length / channels;
                queued.poll();
                processed++;
                head = queued.peek();
            }
        }
    }

    /** One channel of a frame, linearly between it and the next frame of the same buffer. */
    private float sample(short[] buffer, int frame, int channel, int channels) {
        int at = frame * channels + channel;
        float value = buffer[at];
        if (at + channels >= buffer.length) return value;
        float fraction = (float) (cursor - frame);
        return value + (buffer[at + channels] - value) * fraction;
    }

    public void destroy() {
        stop();
        destroyed = true;
        queued.clear();
        if (stream != null) {
            close(stream);
            stream = null;
        }
    }

    private static void close(AudioStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.error("Failed to close audio stream", e);
        }
    }
}
