package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.core.DeviceClockMap;

import java.util.Locale;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the audio device's clock and latency on each sample and feeds them to a
 * {@link DeviceClockMap}, publishing the heard offset and latency it derives.
 *
 * <p>Off when the device has no usable clock (no `ALC_SOFT_device_clock`, no
 * `AL_SOFT_source_latency`): that is reported in the status rather than kept silent.</p>
 */
public final class DeviceClockSampler {

    /**
     * Holds only static state; never instantiated.
     */
    private DeviceClockSampler() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** A refused reading is asked for again at this interval. */
    static final long RETRY_NANOS = 5_000_000_000L;

    /**
     * The heard offset and the latency behind it, as the device clock map reports them.
     */
    public record DeviceTime(long heardOffsetNanos, long latencyNanos) {}

    private static final boolean TRACE = Boolean.getBoolean("soundstage.synctrace");
    private static final long TRACE_INTERVAL_NANOS = 5_000_000_000L;

    /** The device the map belongs to — a different device starts the map over. */
    private static long device;
    /**
     * Whether the reported latency has been logged for the current device; cleared when the device
     * changes.
     */
    private static boolean described;
    /** While the device refuses, it is asked again no sooner than this. */
    private static long retryAtNanos;
    /** Refusals since the device last answered. */
    private static int refusals;
    /** The most recent refusal's ALC error number. */
    private static int lastRefusal;
    private static long lastTraceNanos;

    /** The clock published for other threads to read. */
    private static volatile DeviceTime current;
    /** What this is doing, or why it is not reading. */
    private static final String READING_STATUS = "reading";
    private static volatile String status = "not read yet";
    private static volatile long readingLatencyNanos;

    public static DeviceTime current() { return current; }

    /** For the transport readout: reading — with the latency it reports — or saying why not. */
    public static String status() {
        // Read once, so the comparison and the returned text come from the same volatile read.
        String words = status;
        // A reference comparison. It works because status is assigned this very constant, so any
        // other string is returned as it is, even one with the same text.
        return words == READING_STATUS
                ? String.format(java.util.Locale.ROOT, "reading, latency %.3f ms", readingLatencyNanos / 1_000_000.0)
                : words;
    }

    /**
     * Read the clock. A device that refuses is retried after {@link #RETRY_NANOS}, a change
     * of device resets the map, and each accepted reading is offered to the map.
     */
    public static void sample() {
        // Clearing the published clock leaves readers with nothing to follow while the rig holds
        // it off.
        if (RigStaging.fault("no-device-clock-sampler")) {
            current = null;
            status = "forced off by the rig";
            return;
        }
        // Never asked of a context that lacks the extensions.
        if (!JitterAudioStream.probeClockReadSupport()) {
            status = "unsupported: the device has no ALC_SOFT_device_clock or the context no AL_SOFT_source_latency";
            return;
        }
        long context = ALC10.alcGetCurrentContext();
        long active = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
        // With no current context or device there is nothing to read, and the status and map are
        // left as they were.
        if (active == 0L) return;
        // The device starts at 0, so the first device seen always resets the map.
        if (active != device) {
            device = active;
            // A different device is a different timeline entirely.
            MAP.reset();
            described = false;
            current = null;
            retryAtNanos = 0L;
            refusals = 0;
        }
        // Zero means no refusal is pending, so the clock is read on every call.
        if (retryAtNanos != 0L && System.nanoTime() < retryAtNanos) return;
        int error;
        long now;
        // Clock and latency in one call, with the local time taken right after it.
        ALC10.alcGetError(active);
        SOFTDeviceClock.alcGetInteger64vSOFT(active, 0x1602 /* device clock and latency */, READING);
        now = System.nanoTime();
        error = ALC10.alcGetError(active);
        if (error != 0) {
            refusals++;
            lastRefusal = error;
            // For example, a refusal at t stops reading until t + 5 s.
            retryAtNanos = now + RETRY_NANOS;
            status = "refused: ALC error " + error + " (" + refusals + " time" + (refusals == 1 ? "" : "s") + "), retrying every 5 s";
            // Only the first refusal of a run is logged; later ones only update the status and
            // count.
            if (refusals == 1) {
                LOGGER.warn("Soundstage: the audio device refused its clock and latency (ALC error {}); "
                        + "speaker animation and screens follow the fill estimate until it answers, asked again every {} s",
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
        // READING[0] is the device clock and READING[1] the latency.
        long reported = READING[1];
        long latency = reported;
        // Logged once per device.
        if (!described) {
            described = true;
            LOGGER.info("SOUNDSTAGE-CLOCK: device latency — OpenAL reports {} ms; clamped to {} ms",
                    String.format(java.util.Locale.ROOT, "%.3f", reported / 1_000_000.0),
                    500L);
        }
        MAP.offer(READING[0], latency, now);
        long offset = MAP.heardOffsetNanos();
        // Long.MIN_VALUE means the map has no offset yet; current and the status then stay
        // unchanged.
        if (offset != Long.MIN_VALUE) {
            // Only a change is published, so an unchanged map allocates nothing.
            long mapLatency = MAP.latencyNanos();
            DeviceTime published = current;
            if (published == null || published.heardOffsetNanos() != offset || published.latencyNanos() != mapLatency) {
                current = new DeviceTime(offset, mapLatency);
            }
            readingLatencyNanos = mapLatency;
            status = READING_STATUS;
        }
        // At most one trace line every 5 s.
        if (TRACE && now - lastTraceNanos > TRACE_INTERVAL_NANOS) {
            lastTraceNanos = now;
            LOGGER.info("SOUNDSTAGE-CLOCK: device map — this reading {} ms behind the envelope; latency {} ms",
                    String.format(java.util.Locale.ROOT, "%.3f", (offset - (READING[0] - MAP.latencyNanos() - now)) / 1_000_000.0),
                    String.format(java.util.Locale.ROOT, "%.3f", MAP.latencyNanos() / 1_000_000.0));
        }
    }

    /** Maps the device's clock readings onto local time. */
    private static final DeviceClockMap MAP = new DeviceClockMap();

    /** {@code [device clock, latency]} in nanoseconds, as the last reading returned them. */
    private static final long[] READING = new long[2];
}
