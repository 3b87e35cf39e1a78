// Stand-in for Blaze3D's Library: the audio device, with no sound card: an OpenAL Soft loopback device that renders in real time and writes the mix to a WAV file.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.SOFTLoopback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link #init}, {@link #cleanup}, {@link #releaseChannel} and {@link #update} run on the sound thread; the context is
 * the process's, so OpenAL may be called from any thread. {@link #init} opens the device and makes its context current; from then on {@link #update} renders
 * {@value #RATE} stereo frames a second of wall-clock time, in slices, refilling every channel from its stream before
 * each slice. When the system property {@code host.soundOutput} names a file at {@link #init}, the mix goes there as a
 * 16-bit stereo WAV.
 */
public class Library {
    private static final Logger LOGGER = LoggerFactory.getLogger("Library");
    private static final int RATE = 48000;
    private static final int SLICES_PER_SECOND = 100;
    /** A stall longer than this (a paused JVM, say) is skipped rather than rendered all at once. */
    private static final long MAX_CATCH_UP_NANOS = 500_000_000L;

    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    /** One slice of the mix; float, so OpenAL does not dither: the file holds the mix, rounded. */
    private final FloatBuffer mix = BufferUtils.createFloatBuffer(RATE / SLICES_PER_SECOND * 2);
    private volatile Vec3 listener = Vec3.ZERO;
    private long device;
    private long context;
    /** How many sources the streamed sounds may hold at once: every sound here is streamed. */
    private int streamingChannels;
    private long startNanos;
    private long rendered;
    private Path outputPath;
    private FileChannel output;
    private long dataBytes;

    public void init() {
        String property = System.getProperty("host.soundOutput", "");
        outputPath = property.isBlank() ? null : Path.of(property);
        device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        ALCCapabilities deviceCapabilities = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, new int[] {SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT, SOFTLoopback.ALC_STEREO_SOFT,
                SOFTLoopback.ALC_FORMAT_TYPE_SOFT, SOFTLoopback.ALC_FLOAT_SOFT, ALC10.ALC_FREQUENCY, RATE, 0});
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(deviceCapabilities);
        AL10.alDistanceModel(AL11.AL_LINEAR_DISTANCE_CLAMPED);
        // A share of the device's sources, between 2 and 8.
        streamingChannels = Mth.clamp(ALC10.alcGetInteger(device, ALC11.ALC_MONO_SOURCES) / 8, 2, 8);
        startNanos = System.nanoTime();
        rendered = 0;
        openOutput();
    }

    public void cleanup() {
        channels.forEach(Channel::destroy);
        channels.clear();
        closeOutput();
        if (device == 0) return;
        ALC10.alcMakeContextCurrent(0);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = 0;
    }

    /** A free streaming source, or null when all are taken. */
    public Channel acquireChannel() {
        if (device == 0 || channels.size() >= streamingChannels) return null;
        Channel channel = Channel.create();
        if (channel != null) channels.add(channel);
        return channel;
    }

    public void releaseChannel(Channel channel) {
        if (channels.remove(channel)) channel.destroy();
    }

    /** Where the listener stands from the next {@link #update} on. */
    public void setListenerPosition(Vec3 position) {
        listener = position;
    }

    /** Renders what is due by now. */
    public void update() {
        if (device == 0) return;
        long due = (System.nanoTime() - startNanos) * RATE / 1_000_000_000L;
        int slice = RATE / SLICES_PER_SECOND;
        if (due - rendered > MAX_CATCH_UP_NANOS * RATE / 1_000_000_000L) rendered = due - slice;
        Vec3 at = listener;
        AL10.alListener3f(AL10.AL_POSITION, (float) at.x, (float) at.y, (float) at.z);
        while (rendered < due) {
            int frames = (int) Math.min(slice, due - rendered);
            channels.forEach(Channel::updateStream);
            mix.clear();
            SOFTLoopback.alcRenderSamplesSOFT(device, mix, frames);
            write(frames);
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
                    .putShort((short) 1).putShort((short) 2).putInt(RATE).putInt(RATE * 4).putShort((short) 4)
                    .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0);
            output.write(header.flip(), 0);
        } catch (IOException e) {
            LOGGER.error("Cannot write the sound output to {}", outputPath, e);
            output = null;
        }
    }

    /** Appends the frames and keeps the header's sizes current, so the file is whole at any moment. */
    private void write(int frames) {
        if (output == null) return;
        ByteBuffer data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * 2; i++) {
            data.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(mix.get(i) * 32768.0F))));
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
