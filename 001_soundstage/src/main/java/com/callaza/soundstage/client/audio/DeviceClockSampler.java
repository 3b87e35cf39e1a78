package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.DeviceClockMap;

import java.util.Locale;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the output device's clock and latency through {@code ALC_SOFT_device_clock},
 * which answers both in one query, and feeds each reading into a
 * {@link DeviceClockMap}. A device that refuses is asked again after
 * {@link #RETRY_NANOS}.
 */
public final class DeviceClockSampler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
    /** How long to wait before asking a device that refused again. */
    static final long RETRY_NANOS = 5_000_000_000L;

    /** The offset and latency the clock map currently settles on. */
    public record DeviceTime(long heardOffsetNanos, long latencyNanos) {}

    /**
     * Opt-in clock diagnostics: the offset between the device map and this
     * reading, and the latency the device reports.
     */
    private static final boolean TRACE = Boolean.getBoolean("soundstage.synctrace");
    private static final long TRACE_INTERVAL_NANOS = 5_000_000_000L;
    private static final DeviceClockMap MAP = new DeviceClockMap();
    /**
     * Reused for every query: slot 0 receives the device clock and slot 1 the latency, both in
     * nanoseconds.
     */
    private static final long[] READING = new long[2];
    private static long device;
    private static boolean described;
    /** When a refusing device may next be asked; zero once it answers. */
    private static long retryAtNanos;
    /**
     * How many times the device has refused in a row, and the error it refused
     * with the last time — kept so that when it stops refusing there is one line
     * that says so. Reset when the device itself is.
     */
    private static int refusals;
    private static int lastRefusal;
    private static long lastTraceNanos;

    /** Replaced only when the offset or latency changes — most readings repeat. */
    private static volatile DeviceTime current;

    private DeviceClockSampler() {}

    /** The last known pairing, or null until the device answers. */
    public static DeviceTime current() {
        return current;
    }

    /**
     * Only current is volatile; the rest is plain static state, so calls must come from one
     * thread.
     */
    public static void sample() {
        if (!JitterAudioStream.probeClockReadSupport()) return;

        long dev = ALC10.alcGetCurrentContext();
        // With no current context there is no device to ask.
        dev = dev == MemoryUtil.NULL ? MemoryUtil.NULL : ALC10.alcGetContextsDevice(dev);
        if (dev == MemoryUtil.NULL) return;
        // A different device starts over, so readings from the old one never mix into the map or
        // the refusal count.
        if (dev != device) {
            device = dev;
            MAP.reset();
            described = false;
            current = null;
            retryAtNanos = 0;
            refusals = 0;
        }

        // A zero retryAtNanos means no wait is pending.
        if (retryAtNanos != 0L && System.nanoTime() < retryAtNanos) return;

        // Clear any earlier error so the one read below belongs to this query.
        ALC10.alcGetError(dev);
        SOFTDeviceClock.alcGetInteger64vSOFT(dev, SOFTDeviceClock.ALC_DEVICE_CLOCK_LATENCY_SOFT, READING);
        // Taken right after the query so the local time pairs as closely as possible with the
        // device clock.
        final long now = System.nanoTime();
        final int error = ALC10.alcGetError(dev);
        if (error != ALC10.ALC_NO_ERROR) {
            refusals++;
            lastRefusal = error;
            retryAtNanos = now + RETRY_NANOS;
            // Warn only on the first refusal of a run; later ones are counted silently.
            if (refusals == 1) {
                LOGGER.warn("Soundstage: the audio device refused its clock and latency (ALC error {}); speaker animation and screens follow the fill estimate until it answers, asked again every {} s",
                        error, RETRY_NANOS / 1_000_000_000L);
            }
            return;
        }
        if (refusals > 0) {
            LOGGER.info("Soundstage: the audio device reports its clock again, after {} refusal(s), the last ALC error {}",
                    refusals, lastRefusal);
            refusals = 0;
        }
        retryAtNanos = 0L;

        final long reported = READING[1];
        final long latency = reported;
        // Logged once per device.
        if (!described) {
            described = true;
            LOGGER.info("SOUNDSTAGE-CLOCK: device latency \u2014 OpenAL reports {} ms; clamped to {} ms",
                    String.format(Locale.ROOT, "%.3f", reported / 1e6), 500L);
        }

        MAP.offer(READING[0], latency, now);
        final long offset = MAP.heardOffsetNanos();
        // Long.MIN_VALUE means the map has no offset yet; current keeps its previous value.
        if (offset != Long.MIN_VALUE) {
            final long mapLatency = MAP.latencyNanos();
            final DeviceTime published = current;
            // Readers see a new object only when a value actually changed.
            if (published == null || published.heardOffsetNanos() != offset || published.latencyNanos() != mapLatency) {
                current = new DeviceTime(offset, mapLatency);
            }
        }

        if (TRACE && now - lastTraceNanos > TRACE_INTERVAL_NANOS) {
            lastTraceNanos = now;
            LOGGER.info("SOUNDSTAGE-CLOCK: device map \u2014 this reading {} ms behind the envelope; latency {} ms",
                    String.format(Locale.ROOT, "%.3f", (offset - (READING[0] - MAP.latencyNanos() - now)) / 1e6),
                    String.format(Locale.ROOT, "%.3f", MAP.latencyNanos() / 1e6));
        }
    }
}
