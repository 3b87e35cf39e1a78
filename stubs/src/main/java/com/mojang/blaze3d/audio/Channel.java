// Stand-in for Blaze3D's Channel: one OpenAL source of the stand-in audio device, playing buffers pulled from an AudioStream.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used on the sound thread, except {@link #stopped()}. It keeps {@value #QUEUED_BUFFER_COUNT} buffers queued on its
 * source and refills one for each buffer played; a source that runs out of buffers stops, as OpenAL's do.
 */
public class Channel {
    private static final Logger LOGGER = LoggerFactory.getLogger("Channel");
    private static final int QUEUED_BUFFER_COUNT = 4;

    private final int source;
    private AudioStream stream;
    private AudioFormat format;
    private int streamingBufferSize;
    private volatile boolean stopped;
    private boolean destroyed;

    private Channel(int source) {
        this.source = source;
    }

    /** A new source, or null when the device has none left. */
    static Channel create() {
        AL10.alGetError();
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void attachBufferStream(AudioStream stream) {
        if (destroyed) {
            close(stream);
            return;
        }
        this.stream = stream;
        this.format = stream.getFormat();
        if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                || format.isBigEndian() || format.getChannels() > 2) {
            LOGGER.warn("Channel {} plays only little-endian signed 16-bit mono or stereo PCM, not {}", source, format);
            stop();
            return;
        }
        // A second of audio per buffer, as Minecraft asks for; a stream may hand over less.
        this.streamingBufferSize = (int) (format.getSampleRate() * format.getChannels() * Short.BYTES);
        pumpBuffers(QUEUED_BUFFER_COUNT);
    }

    public void play() {
        if (!stopped) AL10.alSourcePlay(source);
    }

    public void stop() {
        if (!destroyed) AL10.alSourceStop(source);
        stopped = true;
    }

    /** Whether the source stopped: by {@link #stop}, or out of buffers (seen at the last {@link #updateStream}). */
    public boolean stopped() {
        return stopped;
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    public void setSelfPosition(Vec3 position) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? AL10.AL_TRUE : AL10.AL_FALSE);
    }

    /** Fades a mono source out linearly, to silence {@code distance} blocks from the listener. */
    public void linearAttenuation(float distance) {
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, distance);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
    }

    public void disableAttenuation() {
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
    }

    /** Replaces the buffers played since the last call with fresh ones from the stream. */
    public void updateStream() {
        if (stream == null || stopped) return;
        pumpBuffers(removeProcessedBuffers());
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED) stopped = true;
    }

    /** Unqueues and frees the buffers the source has played; returns how many. */
    private int removeProcessedBuffers() {
        int count = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        if (count > 0) {
            int[] buffers = new int[count];
            AL10.alSourceUnqueueBuffers(source, buffers);
            AL10.alDeleteBuffers(buffers);
        }
        return count;
    }

    private void pumpBuffers(int count) {
        int alFormat = format.getChannels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        for (int i = 0; i < count; i++) {
            ByteBuffer read;
            try {
                read = stream.read(streamingBufferSize);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to read from audio stream", e);
                return;
            }
            if (read == null) return;
            int bytes = read.remaining() / (format.getChannels() * Short.BYTES) * format.getChannels() * Short.BYTES;
            if (bytes == 0) continue;
            ByteBuffer data = BufferUtils.createByteBuffer(bytes);
            data.put(read.duplicate().limit(read.position() + bytes)).flip();
            int buffer = AL10.alGenBuffers();
            AL10.alBufferData(buffer, alFormat, data, (int) format.getSampleRate());
            AL10.alSourceQueueBuffers(source, buffer);
        }
    }

    public void destroy() {
        if (destroyed) return;
        stop();
        destroyed = true;
        AL10.alSourcei(source, AL10.AL_BUFFER, 0);
        AL10.alDeleteSources(source);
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
