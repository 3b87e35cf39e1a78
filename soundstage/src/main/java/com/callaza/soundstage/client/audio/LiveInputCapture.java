package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.network.LiveAudioC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.nio.ShortBuffer;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.openal.EXTDisconnect;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one capture device on its own thread, so that opening it never runs on
 * the render thread. The same handle feeds the settings panel's level meter and,
 * while sharing, the encoder.
 *
 * <p>The device is referred to by the string OpenAL reported for it, because
 * that is the name it accepts back. We do not parse it.
 */
public final class LiveInputCapture {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** How long a device may deliver no frames before it is given up as lost. */
    private static final long STALL_NANOS = 3_000_000_000L;

    /**
     * Null means the default input.
     */
    private final String device;
    private final Thread thread;

    /** The devices attached at this moment, exactly as OpenAL names them. */
    public static List<String> devices() {
        final Function<String, Source> override = LiveInputClient.sourceOverride;
        // While a test source stands in, only the rig's tone is offered and OpenAL is not asked.
        if (override != null) return List.of(LiveInputClient.RIG_DEVICE);
        List<String> names = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
        // No list from OpenAL reads as no devices.
        return names == null ? List.of() : names;
    }

    private volatile boolean running = true;
    private volatile boolean sending;
    /** The loudest recent frame, 0..1 — read by the meter and decayed each frame. */
    private volatile float level;
    /** Why the capture stopped on its own ("open" or "lost"), null otherwise. */
    private volatile String failure;
    private volatile boolean ended;

    LiveInputCapture(final String device, final boolean sending) {
        this.device = device;
        this.sending = sending;
        this.thread = new Thread(this::run, "Soundstage-Share-Capture");
        // Daemon, so a capture still running never holds the JVM open.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    String device() {
        return this.device;
    }

    void setSending(final boolean sending) {
        this.sending = sending;
    }

    float level() {
        return this.level;
    }

    /** Non-null once the device failed to open or was lost — see {@link #ended}. */
    String failure() {
        return this.failure;
    }

    /** True once the capture thread has finished. */
    boolean ended() {
        return this.ended;
    }

    void stop() {
        this.running = false;
        this.thread.interrupt();
    }

    private void run() {
        // One 20 ms stereo frame at 48 kHz: 960 samples of two channels.
        final short[] pcm = new short[1920];
        OpusCodec.Encoder encoder = null;
        Source source = null;
        try {
            final Function<String, Source> override = LiveInputClient.sourceOverride;
            source = override != null ? override.apply(this.device) : new OpenAlSource(this.device);
            long lastSampleNanos = System.nanoTime();

            while (this.running) {
                if (source.lost()) {
                    // The device can vanish without ever returning zero samples.
                    this.failure = "lost";
                    return;
                }
                // No frame yet; polling continues until STALL_NANOS pass with none, then the
                // device counts as lost.
                if (!source.read(pcm)) {
                    if (System.nanoTime() - lastSampleNanos > STALL_NANOS) {
                        this.failure = "lost";
                        return;
                    }
                    continue;
                }
                lastSampleNanos = System.nanoTime();
                // A quiet frame keeps 85% of the level, so after ten silent frames (200 ms) a
                // full-scale peak reads about 0.2.
                this.level = Math.max(peak(pcm), this.level * 0.85F);

                if (!this.sending) continue;
                // Created the first time sending is on, then kept even if sending is switched off.
                if (encoder == null) encoder = new OpusCodec.Encoder();

                final byte[] packet = encoder.encode(pcm);
                // A null packet is skipped.
                if (packet != null) send(packet);
            }
        } catch (final InterruptedException ignored) {
            // stop() asked us to.
        } catch (final Throwable th) {
            // A failure after stop() was asked for is not worth reporting.
            if (this.running) {
                LOGGER.warn("Sharing from {} failed", this.device == null ? "the default input" : this.device, th);
                this.failure = source == null ? "open" : "lost";
            }
        } finally {
            if (encoder != null) encoder.close();
            if (source != null) source.close();
            this.level = 0.0F;
            // Set last, so a capture that replaces this one opens the device only after this one
            // has closed it.
            this.ended = true;
        }
    }

    private static float peak(final short[] pcm) {
        int peak = 0;
        for (final short v : pcm) {
            final int abs = Math.abs(v);
            if (abs > peak) peak = abs;
        }
        // Math.abs of -32768 as an int is 32768, so the result lies in 0..1 inclusive.
        return peak / 32768.0F;
    }

    private static void send(final byte[] packet) {
        // Without a server connection the packet is dropped.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientNetwork.sendToServer(new LiveAudioC2SPacket(packet));
    }

    /** A capture device, exactly as far as {@link LiveInputCapture} needs to see one. */
    public interface Source extends AutoCloseable {
        /**
         * Place one frame in {@code out} if one is available. Returns false when
         * no frame is ready yet — the caller polls and notices when the device has
         * stopped answering entirely.
         */
        boolean read(short[] out) throws InterruptedException;

        /** True once the device has unambiguously gone away. */
        boolean lost();

        @Override
        void close();
    }

    private static final class OpenAlSource implements Source {
        /** How often to re-check that the device is still enumerated. */
        private static final long LISTED_CHECK_NANOS = 1_000_000_000L;

        private final String device;
        private final long handle;
        private final boolean reportsDisconnect;
        /**
         * Off-heap, one 20 ms stereo frame; freed only by close() or by a failed constructor.
         */
        private final ShortBuffer buffer = MemoryUtil.memAllocShort(1920);
        private long lastListedCheck = System.nanoTime();

        OpenAlSource(final String device) {
            this.device = device;
            // Stereo 16-bit at 48 kHz, with a quarter second of buffer.
            final long handle = ALC11.alcCaptureOpenDevice(device, 48000, AL10.AL_FORMAT_STEREO16, 12000);
            if (handle == MemoryUtil.NULL) {
                // close() is never called when construction fails, so the buffer is freed here.
                MemoryUtil.memFree(this.buffer);
                throw new IllegalStateException("OpenAL could not open capture device " + device);
            }
            this.handle = handle;
            this.reportsDisconnect = ALC10.alcIsExtensionPresent(handle, "ALC_EXT_disconnect");
            ALC11.alcCaptureStart(handle);
        }

        @Override
        public boolean read(final short[] out) throws InterruptedException {
            // Capture samples count frames per channel: 960 is 20 ms at 48 kHz. The sleep throws
            // when stop() interrupts, which ends the loop.
            if (ALC10.alcGetInteger(this.handle, ALC11.ALC_CAPTURE_SAMPLES) < 960) {
                Thread.sleep(5);
                return false;
            }
            this.buffer.clear();
            // 960 stereo frames fill all 1920 shorts.
            ALC11.alcCaptureSamples(this.handle, this.buffer, 960);
            this.buffer.get(0, out);
            return true;
        }

        @Override
        public boolean lost() {
            // The definitive answer, where the backend has one to give.
            if (this.reportsDisconnect && ALC10.alcGetInteger(this.handle, EXTDisconnect.ALC_CONNECTED) == 0) return true;

            // Otherwise check now and then that a named device is still enumerated.
            final long now = System.nanoTime();
            // The default device has no name to look for. The list is checked at most once a
            // second.
            if (this.device != null && now - this.lastListedCheck >= LISTED_CHECK_NANOS) {
                this.lastListedCheck = now;
                final List<String> devices = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
                return devices == null || !devices.contains(this.device);
            }
            return false;
        }

        @Override
        public void close() {
            ALC11.alcCaptureStop(this.handle);
            ALC11.alcCaptureCloseDevice(this.handle);
            MemoryUtil.memFree(this.buffer);
        }
    }
}
