package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.network.LiveAudioC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.nio.ShortBuffer;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_310;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One open capture device plus its encode thread. */
public final class LiveInputCapture {
    /**
     * Three seconds without a complete frame counts as a lost device, even if OpenAL still reports
     * the device as connected.
     */
    private static final long STALL_NANOS = 3_000_000_000L;
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** OpenAL capture device names (ALC_CAPTURE_DEVICE_SPECIFIER); empty when none are listed. */
    public static List<String> devices() {
        // While an override is installed, the rig name is the only listed device, so the picker
        // cannot offer a real microphone.
        if (LiveInputClient.sourceOverride != null) return List.of(LiveInputClient.RIG_DEVICE);
        List<String> names = ALUtil.getStringList(0L, 784);
        return names == null ? List.of() : names;
    }

    private final String device;
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean sending;
    private volatile float level;
    private volatile String failure; // null ok, "open" never started, "lost" died mid-share
    private volatile boolean ended;  // the thread is gone; the client must drop this capture

    LiveInputCapture(String device, boolean sending) {
        this.device = device;
        this.sending = sending;
        this.thread = new Thread(this::run, "Soundstage-Share-Capture");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    String device() {
        return device;
    }

    void setSending(boolean sending) {
        this.sending = sending;
    }

    float level() {
        return level;
    }

    /** Why capture ended ("open"/"lost"), or null — valid only once {@link #ended()}. */
    String failure() {
        return failure;
    }

    /** True once the thread is gone for good (failed, or stopped). */
    boolean ended() {
        return ended;
    }

    void stop() {
        running = false;
        thread.interrupt();
    }

    private void run() {
        // 960 stereo 16-bit sample frames at two shorts each make 1920 shorts, which is 20 ms at
        // 48 kHz.
        short[] frame = new short[1920];
        OpusCodec.Encoder encoder = null;
        Source source = null;
        try {
            Function<String, Source> override = LiveInputClient.sourceOverride;
            source = override != null ? override.apply(device) : new OpenAlSource(device);
            long lastFrame = System.nanoTime();
            while (running) {
                if (source.lost()) { // the device went away (unplugged/evicted)
                    this.failure = "lost";
                    break;
                }
                if (!source.read(frame)) {
                    if (System.nanoTime() - lastFrame > STALL_NANOS) {
                        this.failure = "lost"; // alive but dead silent that long: treat as lost
                        break;
                    }
                    continue;
                }
                lastFrame = System.nanoTime();
                // Applied once per 20 ms frame, so after silence a full-scale level falls to about
                // 0.0003 within one second (0.85^50).
                level = Math.max(peak(frame), level * 0.85F); // instant attack, gentle release
                if (!sending) continue; // previewing the level only
                // Created lazily, so a capture that only previews never builds an encoder.
                if (encoder == null) encoder = new OpusCodec.Encoder();
                byte[] packet = encoder.encode(frame);
                if (packet != null) send(packet);
            }
        } catch (InterruptedException expected) {
            // stop()
        } catch (Throwable t) {
            // After stop(), the exception comes from teardown, so it is neither logged nor
            // reported as a failure.
            if (running) {
                LOGGER.warn("Sharing from {} failed", device == null ? "the default input" : device, t);
                // With no source, the device never opened.
                this.failure = source == null ? "open" : "lost";
            }
        } finally {
            if (encoder != null) encoder.close();
            if (source != null) source.close();
            level = 0F;
            // Written last. Because the field is volatile, a reader that sees ended as true also
            // sees the failure and the zeroed level.
            ended = true;
        }
    }

    /** Blocking read from one capture device. */
    public interface Source extends AutoCloseable {
        /** A full fixed frame into {@code out}, or false if none is ready yet. */
        boolean read(short[] out) throws InterruptedException;
        /** True once the device is gone for good. */
        boolean lost();
        @Override
        void close();
    }

    /** The real OpenAL source. Reports the device as lost when ALC_EXT_disconnect says so, or when a named
     * device has dropped out of the capture device list (checked once a second). */
    private static final class OpenAlSource implements Source {
        private static final long LISTED_CHECK_NANOS = 1_000_000_000L;

        private final String device;
        private final long handle;
        private final boolean reportsDisconnect;
        private final ShortBuffer buffer = MemoryUtil.memAllocShort(1920);
        private long lastListedCheck = System.nanoTime();

        OpenAlSource(String device) {
            this.device = device;
            // 48 kHz, AL_FORMAT_STEREO16, ring of 12000 sample frames
            this.handle = ALC11.alcCaptureOpenDevice(device, 48000, 4355, 12000);
            if (handle == 0L) {
                // The constructor throws here, so close() never runs and the native buffer has to
                // be freed now.
                MemoryUtil.memFree(buffer);
                throw new IllegalStateException("OpenAL could not open capture device " + device);
            }
            this.reportsDisconnect = ALC10.alcIsExtensionPresent(handle, "ALC_EXT_disconnect");
            ALC11.alcCaptureStart(handle);
        }

        @Override
        public boolean read(short[] out) throws InterruptedException {
            // 786 = ALC_CAPTURE_SAMPLES
            if (ALC10.alcGetInteger(handle, 786) < 960) {
                // The sleep is where stop()'s interrupt ends the thread. Returning false lets the
                // caller check for loss and stalls between polls.
                Thread.sleep(5L);
                return false;
            }
            buffer.clear();
            // Always exactly 960 sample frames, which fills the 1920-short buffer and so the whole
            // frame.
            ALC11.alcCaptureSamples(handle, buffer, 960);
            buffer.get(0, out);
            return true;
        }

        @Override
        public boolean lost() {
            // 787 = ALC_CONNECTED
            if (reportsDisconnect && ALC10.alcGetInteger(handle, 787) == 0) return true;
            long now = System.nanoTime();
            // null is the default device, which is never checked against the list
            if (device != null && now - lastListedCheck >= LISTED_CHECK_NANOS) {
                // The timestamp moves before the query, so the device list is read at most once a
                // second.
                lastListedCheck = now;
                List<String> listed = ALUtil.getStringList(0L, 784);
                // A null list also counts as lost.
                return listed == null || !listed.contains(device);
            }
            return false;
        }

        @Override
        public void close() {
            // Capture is stopped before the device closes, and the native buffer is freed only
            // after both.
            ALC11.alcCaptureStop(handle);
            ALC11.alcCaptureCloseDevice(handle);
            MemoryUtil.memFree(buffer);
        }
    }

    private static float peak(short[] frame) {
        int peak = 0;
        for (short s : frame) {
            int a = Math.abs(s);
            if (a > peak) peak = a;
        }
        // As an int, the absolute value of -32768 is 32768, so the result ranges from 0 to 1.0
        // inclusive.
        return peak / 32768F;
    }

    private static void send(byte[] packet) {
        // When method_1562() yields null, packets are dropped, not queued.
        if (class_310.method_1551().method_1562() == null) return;
        ClientNetwork.sendToServer(new LiveAudioC2SPacket(packet));
    }
}
