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
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One player sharing one input: a thread that opens the device, encodes what it reads,
 * and sends it — or, with sending off, only reads it, which is what a preview is.
 * Device loss is detected and reported, not spun on forever.
 */
public final class LiveInputCapture {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** A device that yields no frame for this long is reported as lost. */
    private static final long STALL_NANOS = 3_000_000_000L;

    /** The capture devices OpenAL lists — or only the rig's tone while a test source is set. */
    public static List<String> devices() {
        Function<String, Source> override = LiveInputClient.sourceOverride;
        // While a test source is set, only the rig tone is offered and OpenAL is not asked.
        if (override != null) return List.of(LiveInputClient.RIG_DEVICE);
        List<String> names = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
        // A null list from OpenAL becomes an empty one.
        return names == null ? List.of() : names;
    }

    private final String device;
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean sending;
    private volatile float level;
    private volatile String failure;
    /** Whether the worker is gone; {@link LiveInputClient} looks for this. */
    private volatile boolean ended;

    LiveInputCapture(String device, boolean sending) {
        this.device = device;
        this.sending = sending;
        // The worker starts as soon as the object is built.
        thread = new Thread(this::run, "Soundstage-Share-Capture");
        thread.setDaemon(true);
        thread.start();
    }

    String device() { return device; }
    void setSending(boolean sending) { this.sending = sending; }
    /** Peak of the most recent frame, decayed: for a meter. */
    float level() { return level; }
    /** What ended it, or null while it runs. */
    String failure() { return failure; }
    boolean ended() { return ended; }

    void stop() {
        running = false;
        // The interrupt wakes a read sleeping in Thread.sleep, so stop takes effect without
        // waiting for a frame.
        thread.interrupt();
    }

    private void run() {
        // 1920 shorts are 960 stereo 16-bit sample frames, which is 20 ms at 48000 Hz.
        short[] frame = new short[1920];
        OpusCodec.Encoder encoder = null;
        Source source = null;
        try {
            Function<String, Source> override = LiveInputClient.sourceOverride;
            source = override != null ? override.apply(device) : new OpenAlSource(device);
            // Measured from opening, so a device that never delivers a frame is reported lost
            // after 3 s.
            long lastFrame = System.nanoTime();
            while (running) {
                if (source.lost()) { failure = "lost"; return; }
                if (!source.read(frame)) {
                    if (System.nanoTime() - lastFrame > STALL_NANOS) { failure = "lost"; return; }
                    // Pacing is left to the source: OpenAlSource sleeps 5 ms before returning
                    // false.
                    continue;
                }
                lastFrame = System.nanoTime();
                // Decayed, so the meter falls like one instead of flickering.
                level = Math.max(peak(frame), level * 0.85f);
                if (sending) {
                    // Created on the first frame that is sent, then kept for the rest of the
                    // capture.
                    if (encoder == null) encoder = new OpusCodec.Encoder();
                    byte[] packet = encoder.encode(frame);
                    // A null packet means nothing to send for this frame.
                    if (packet != null) send(packet);
                }
            }
        } catch (InterruptedException expected) {
            // Stop asked for — in the middle of a device read as often as not.
        } catch (Throwable t) {
            // A failure after stop() was asked for is not reported.
            if (running) {
                LOGGER.warn("Sharing from {} failed", device == null ? "the default input" : device, t);
                // LiveInputClient turns "open" and "lost" into different messages; "open" means
                // the source could not be built.
                failure = source == null ? "open" : "lost";
            }
        } finally {
            if (encoder != null) encoder.close();
            if (source != null) source.close();
            level = 0f;
            // Set last, after the source is closed, so the client sees ended only once the device
            // is released.
            ended = true;
        }
    }

    private static float peak(short[] frame) {
        int peak = 0;
        for (short s : frame) {
            int amplitude = Math.abs(s);
            if (amplitude > peak) peak = amplitude;
        }
        // Divided by 32768, so -32768 reads as 1.0 and the result stays within 0 to 1.
        return peak / 32768f;
    }

    private static void send(byte[] packet) {
        // Without a server connection the frame is dropped.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientNetwork.sendToServer(new LiveAudioC2SPacket(packet));
    }

    /** Where frames come from — the device, or a source a test put there instead. */
    public interface Source extends AutoCloseable {
        /** One frame into {@code frame}, or false when none is ready. */
        boolean read(short[] frame) throws InterruptedException;
        /** Whether the input is gone. */
        boolean lost();
        @Override void close();
    }

    /** An OpenAL capture device, by name, or the default one for {@code null}. */
    private static final class OpenAlSource implements Source {

        /** A named device is re-checked against the listed devices this often. */
        private static final long LISTED_CHECK_NANOS = 1_000_000_000L;

        private final String device;
        private final long handle;
        /** Whether the device supports `ALC_EXT_disconnect` and so can say when it is gone. */
        private final boolean reportsDisconnect;
        /**
         * Native memory: freed in close(), or in the constructor when the device fails to open.
         */
        private final ShortBuffer buffer = MemoryUtil.memAllocShort(1920);
        private long lastListedCheck = System.nanoTime();

        OpenAlSource(String device) {
            this.device = device;
            // 48000 Hz stereo 16-bit, with a capture buffer of 12000 sample frames, which is 250
            // ms.
            handle = ALC11.alcCaptureOpenDevice(device, 48000,
                    AL10.AL_FORMAT_STEREO16, 12000);
            if (handle == MemoryUtil.NULL) {
                MemoryUtil.memFree(buffer);
                throw new IllegalStateException("OpenAL could not open capture device " + device);
            }
            reportsDisconnect = ALC10.alcIsExtensionPresent(handle, "ALC_EXT_disconnect");
            ALC11.alcCaptureStart(handle);
        }

        /** One frame, or false after a short sleep when it is not collected yet. */
        @Override
        public boolean read(short[] frame) throws InterruptedException {
            // 960 sample frames make one 20 ms frame; fewer than that waits.
            if (ALC10.alcGetInteger(handle, ALC11.ALC_CAPTURE_SAMPLES) < 960) {
                Thread.sleep(5);
                return false;
            }
            buffer.clear();
            ALC11.alcCaptureSamples(handle, buffer, 960);
            // An absolute get: it copies 1920 shorts from index 0, regardless of the buffer's
            // position.
            buffer.get(0, frame);
            return true;
        }

        /** The disconnect flag where the extension exists, and for a named device the
         *  listed devices, checked every {@link #LISTED_CHECK_NANOS}. */
        @Override
        public boolean lost() {
            if (reportsDisconnect && ALC10.alcGetInteger(handle, 787 /* ALC_CONNECTED */) == ALC10.ALC_FALSE) {
                return true;
            }
            long now = System.nanoTime();
            // The default device (null) is never checked against the list.
            if (device != null && now - lastListedCheck >= LISTED_CHECK_NANOS) {
                lastListedCheck = now;
                List<String> listed = ALUtil.getStringList(MemoryUtil.NULL, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
                // A null device list counts as lost.
                return listed == null || !listed.contains(device);
            }
            return false;
        }

        @Override
        public void close() {
            ALC11.alcCaptureStop(handle);
            ALC11.alcCaptureCloseDevice(handle);
            MemoryUtil.memFree(buffer);
        }
    }
}
