// Stand-in for Blaze3D's Library: the audio device, with no sound card: it mixes in real time and writes the mix to a WAV file.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link #init}, {@link #cleanup}, {@link #releaseChannel} and {@link #update} run on the sound thread. The device
 * takes the sample rate of the first stream it plays after {@link #init}, and from then on renders that many frames a
 * second of wall-clock time, in slices, refilling every channel from its stream before each slice. When the system
 * property {@code host.soundOutput} names a file at {@link #init}, the mix goes there as a 16-bit stereo WAV.
 */
public class Library {
    private static final Logger LOGGER = LoggerFactory.getLogger("Library");
    private static final int MAX_CHANNELS = 255;
    private static final int SLICES_PER_SECOND = 100;
    /** A stall longer than this (a paused JVM, say) is skipped rather than rendered all at once. */
    private static final long MAX_CATCH_UP_NANOS = 500_000_000L;

    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private volatile Vec3 listener = Vec3.ZERO;
    private boolean initialized;
    private int rate;
    private long startNanos;
    private long rendered;
    private Path outputPath;
    private FileChannel output;
    private long dataBytes;

    public void init() {
        String property = System.getProperty("host.soundOutput", "");
        outputPath = property.isBlank() ? null : Path.of(property);
        rate = 0;
        initialized = true;
    }

    public void cleanup() {
        channels.forEach(Channel::destroy);
        channels.clear();
        closeOutput();
        initialized = false;
    }

    /** A free source, or null when all are taken. */
    public Channel acquireChannel() {
        if (channels.size() >= MAX_CHANNELS) return null;
        Channel channel = Channel.create();
        channels.add(channel);
        return channel;
    }

    public void releaseChannel(Channel channel) {
        if (channels.remove(channel)) channel.destroy();
    }

    public void setListenerPosition(Vec3 position) {
        listener = position;
    }

    /** Renders what is due by now. */
    public void update() {
        if (!initialized) return;
        long now = System.nanoTime();
        if (rate == 0) {
            for (Channel channel : channels) if (rate == 0) rate = channel.sampleRate();
            if (rate == 0) return;
            startNanos = now;
            rendered = 0;
            openOutput();
        }
        long due = (now - startNanos) * rate / 1_000_000_000L;
        long slice = Math.max(1, rate / SLICES_PER_SECOND);
        if (due - rendered > MAX_CATCH_UP_NANOS * rate / 1_000_000_000L) rendered = due - slice;
        float[] left = new float[(int) slice];
        float[] right = new float[(int) slice];
        while (rendered < due) {
            int frames = (int) Math.min(slice, due - rendered);
            Arrays.fill(left, 0.0F);
            Arrays.fill(right, 0.0F);
            Vec3 at = listener;
            for (Channel channel : channels) {
                channel.updateStream();
                channel.mix(left, right, frames, rate, at);
            }
            write(left, right, frames);
            rendered += frames;
        }
    }

    private void openOutput() {
        if (outputPath == null) return;
        try {
            output = FileChannel.open(outputPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            dataBytes = 0;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4)
                    .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
            output.write(header.flip(), 0);
        } catch (IOException e) {
            LOGGER.error("Cannot write the sound output to {}", outputPath, e);
            output = null;
        }
    }

    /** Appends the frames and keeps the header's sizes current, so the file is whole at any moment. */
    private void write(float[] left, float[] right, int frames) {
        if (output == null) return;
        ByteBuffer data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            data.putShort(toPcm(left[i])).putShort(toPcm(right[i]));
        }
        try {
            output.write(data.flip(), 44 + dataBytes);
            dataBytes += frames * 4L;
            output.write(littleEndian((int) (36 + dataBytes)), 4);
            output.write(littleEndian((int) dataBytes), 40);
        } catch (IOException e) {
            LOGGER.error("Cannot write the sound output to {}", outputPath, e);
            closeOutput();
        }
    }

    private static ByteBuffer littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, value);
    }

    private static short toPcm(float sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
    }

    private void closeOutput() {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException e) {
            LOGGER.error("Cannot close the sound output {}", outputPath, e);
        }
        output = null;
    }
}
