package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.core.DeviceClockMap;
import com.callaza.soundstage.core.HandedFrameMap;
import com.callaza.soundstage.core.SpeakerOutput;
import com.callaza.soundstage.core.StreamSyncState;
import com.callaza.soundstage.core.SurroundDownmix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.openal.SOFTSourceStartDelay;
import org.slf4j.LoggerFactory;

/**
 * Streaming source for one speaker. It pulls numbered frames from its receiver's ring, renders
 * them to mono 48 kHz PCM and mirrors in handedFrames what the engine holds, so the mixer position
 * can be published and joins aligned.
 */
public class JitterAudioStream implements class_4234 {

    /**
     * 100 ms, the floor for the lead between reading the device clock and a scheduled start.
     */
    private static final long MIN_JOIN_START_LEAD_NANOS = 100_000_000L;
    // ALC_DEVICE_CLOCK_SOFT
    private static final int AL_DEVICE_CLOCK_SOFT = 0x1600;
    /**
     * Raised by the probe from the device refresh rate, and read whenever a start is scheduled.
     */
    private static volatile long joinStartLeadNanos = MIN_JOIN_START_LEAD_NANOS;

    private static boolean legacyGroupMapping() {
        return RigStaging.fault("legacy-group-mapping");
    }

    /**
     * The device-clock capabilities are probed once and cached. Any failure
     * while probing leaves all of them unsupported. The outcome is logged
     * once.
     */
    private static volatile boolean deviceClockProbed;
    private static volatile boolean deviceClockSupported;
    private static volatile boolean clockReadSupported;
    private static volatile boolean sourceLatencySupported;

    /**
     * deviceClockProbed is written after the capability fields, so a reader that sees it true also
     * sees their values.
     */
    public static boolean probeDeviceClockSupport() {
        if (deviceClockProbed) return deviceClockSupported;
        try {
            long context = ALC10.alcGetCurrentContext();
            long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
            // Each capability builds on the one before it.
            sourceLatencySupported = device != 0 && AL.getCapabilities().AL_SOFT_source_latency;
            clockReadSupported = sourceLatencySupported && ALC10.alcIsExtensionPresent(device, "ALC_SOFT_device_clock");
            deviceClockSupported = clockReadSupported && AL.getCapabilities().AL_SOFT_source_start_delay;
            if (deviceClockSupported) {
                // Start lead: at least two device refresh periods, never below
                // the minimum. Unanswered queries keep the default.
                ALC10.alcGetError(device);
                // The error state is cleared first so the check below reflects only this query. At
                // a 50 Hz refresh two periods are 40 ms, so the 100 ms floor holds; at 10 Hz the
                // lead becomes 200 ms.
                int refresh = ALC10.alcGetInteger(device, 0x1008); // ALC_REFRESH
                boolean refreshAnswered = ALC10.alcGetError(device) == ALC10.ALC_NO_ERROR;
                if (refreshAnswered && refresh > 0) {
                    joinStartLeadNanos = Math.max(MIN_JOIN_START_LEAD_NANOS, 2_000_000_000L / refresh);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // any doubt -> no device clock
            deviceClockSupported = false;
            clockReadSupported = false;
            sourceLatencySupported = false;
        }
        // Set even after a failure, so later calls return the cached result instead of probing
        // again.
        deviceClockProbed = true;
        org.slf4j.LoggerFactory.getLogger("Soundstage")
                .info("SOUNDSTAGE-DEVICE-CLOCK: supported={} readable={} startLeadMs={}",
                        deviceClockSupported, clockReadSupported, joinStartLeadNanos / 1_000_000L);
        return deviceClockSupported;
    }

    public static boolean probeClockReadSupport() {
        // Called for its side effect: the probe fills clockReadSupported.
        probeDeviceClockSupport();
        return clockReadSupported;
    }

    public static boolean probeSourceLatencySupport() {
        probeDeviceClockSupport();
        return sourceLatencySupported;
    }

    public static boolean canAlignJoin(ClientAudioReceiver receiver) {
        if (RigStaging.fault("no-aligned-join")) return false;
        // Does not probe: this stays false until some other call has run the probe.
        return deviceClockProbed && deviceClockSupported && receiver.hasDeviceClockReference();
    }

    private final StreamSyncState sync = new StreamSyncState();
    /**
     * Shared across all instances, and counted only while tracing or the staging rig is active.
     */
    public final static java.util.concurrent.atomic.AtomicLong SMOKE_BACKWARD_REPOSITIONS = new java.util.concurrent.atomic.AtomicLong();

    // Test-harness visibility
    public long getNextSequenceToRead() {
        return sync.nextSequence();
    }

    public int getRealisedDelayFrames() {
        return sync.realisedDelayFrames();
    }

    // The Sound instance that will drive this sound
    private final StreamingSoundInstance soundInstance;
    // The format of this instance
    private  final AudioFormat format;
    /**
     * Read once when the class loads, from the soundstage.synctrace system property; it gates all
     * trace logging.
     */
    private static final boolean SMOKE = Boolean.getBoolean("soundstage.synctrace");

    public JitterAudioStream(StreamingSoundInstance soundInstance) {
        this.soundInstance = soundInstance;
        // 48 kHz, 16-bit, mono, signed, little-endian: one 1920-byte frame is 960 samples, or 20
        // ms.
        this.format = new AudioFormat(48000.0f, 16, 1, true, false);
    }

    @Override
    public AudioFormat method_19719() {
        return format;
    }

    private int readIndex;
    private long padTotal;
    private long shortTotal;
    /**
     * Shared across all instances; counts reads that returned nothing under an edge hold.
     */
    public static final java.util.concurrent.atomic.AtomicLong EDGE_HOLDS = new java.util.concurrent.atomic.AtomicLong();

    /**
     * The most samples one read can hand to the engine. Doubles as the
     * minimum queued lead which justifies an edge hold.
     */
    private static final long EDGE_HOLD_MIN_QUEUED_SAMPLES = 4800L;

    /**
     * The most recently rendered frame, held back by one so that it can
     * still be faded out if the stream starves or stops.
     */
    private byte[] reserve;
    /**
     * Set once the end-of-stream tail has been handed and never cleared, so the faded tail is
     * returned only once.
     */
    private boolean tailFlushed;
    /**
     * Starts true so the very first rendered frame is ramped in.
     */
    private boolean fadedOut = true;
    private long framesHanded;
    /**
     * These are compared against the sync counters so each new reposition or fell-off-ring event
     * is acted on once.
     */
    private long seenRepositions;
    private long seenFloorClamps;

    /**
     * Fades a frame in from silence.
     * Used on the first frame after silence.
     */
    private static byte[] rampedIn(byte[] frame) {
        // Gain rises linearly from 0 at the first sample to (n-1)/n at the last, so for 960
        // samples the last gain is 959/960. Returns a new array and leaves the input untouched.
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte[] out = new byte[frame.length];
        ByteBuffer ob = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            ob.putShort(i * 2,
                    (short) Math.round(in.getShort(i * 2) * ((double) i / samples)));
        }
        return out;
    }

    /**
     * Fades a frame out to silence over its duration.
     * Used on the last frame the speaker has before starvation or stop.
     */
    private static ByteBuffer rampedTail(byte[] frame) {
        // Gain falls from 1 at the first sample to 1/n at the last. The buffer is direct and
        // rewound to 0 with its limit at the full length, ready to hand out.
        ByteBuffer out = ByteBuffer.allocateDirect(frame.length);
        out.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            double gain = 1.0 - (double) i / samples;
            out.putShort((short) Math.round(in.getShort(i * 2) * gain));
        }
        out.position(0);
        return out;
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        ByteBuffer out = fill(size);
        // handed takes a sample count at two bytes each and is told about every non-null buffer,
        // empty ones included. The broken check means the warning is logged once per stream.
        if (out != null && !handedFrames.handed(out.remaining() / 2) && !renderMeasureBroken) {
            // The frame map no longer describes what the engine holds, so
            // its mixer position is not published any more.
            markMirrorBroken();
            org.slf4j.LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: a speaker handed its engine a buffer its frame map"
                            + " does not describe; its mixer position is no longer published");
        }
        return out;
    }

    private ByteBuffer fill(int size) {
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        // With no receiver the read is an empty buffer and no sequence is consumed.
        if (receiver == null) return ByteBuffer.allocateDirect(0);
        boolean firstPump = sync.nextSequence() == -1;
        long groupStartSeq = soundInstance.getStartAnchorSequence();
        long ringLow = receiver.getLowestSequence();
        // Re-anchor if the snapshot precedes the current eviction horizon.
        if (groupStartSeq == -1 || ringLow != -1 && groupStartSeq < ringLow) {
            // Reached when there is no snapshot, or when the ring floor is known and the snapshot
            // lies below it; && binds before ||.
            groupStartSeq = receiver.getGroupStartSequence();
        }
        // First pump of a group-matching play: anchor to the group's
        // currently-playing slot instead of the oldest buffered packet.
        if (firstPump && soundInstance.isAlignToPlayingGroup()) {
            // Only the first pump may move the anchor, and a measured -1 keeps the one chosen
            // above.
            long measured = measuredJoinAnchor(receiver, ringLow,
                    receiver.ring.highestSequence());
            if (measured != -1) groupStartSeq = measured;
        }

        int ownDelay = soundInstance.getDelayFrames();
        // Fault: every speaker takes the largest delay among its siblings.
        if (RigStaging.fault("delay-reaches-siblings")) {
            for (StreamingSoundInstance sibling : receiver.streams.values()) {
                ownDelay = Math.max(ownDelay, sibling.getDelayFrames());
            }
        }
        final int delayFrames = ownDelay;
        // The designed position when known, else the reference playhead.
        long designed = receiver.getDesignedPosition();
        sync.beginPump(designed != -1 ? designed : receiver.getReferencePlayhead(), groupStartSeq,
                ringLow, receiver.ring.highestSequence(), delayFrames, receiver.latenessFrames,
                System.currentTimeMillis());
        // A new fell-off-ring event flags a restart once, and the copied counter stops repeated
        // flags for the same event.
        if (sync.fellOffRingCount() != seenFloorClamps) {
            seenFloorClamps = sync.fellOffRingCount();
            soundInstance.setNeedsRestart(true);
            if (SMOKE) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                        "SOUNDSTAGE-FLOOR: speaker={} t={} fellTo={} ringHigh={} count={} -> restart",
                        System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                        sync.nextSequence(), receiver.ring.highestSequence(), seenFloorClamps);
            }
        }
        // Backward repositions are counted only while tracing or the staging rig is active.
        if ((SMOKE || RigStaging.ACTIVE) && sync.repositionCount() != seenRepositions) {
            seenRepositions = sync.repositionCount();
            if (sync.lastRepositionTo() < sync.lastRepositionFrom()) SMOKE_BACKWARD_REPOSITIONS.incrementAndGet();
            if (SMOKE) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                        "SOUNDSTAGE-YANK: speaker={} t={} from={} to={} designed={} ringHigh={} count={}",
                        System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                        sync.lastRepositionFrom(), sync.lastRepositionTo(), designed,
                        receiver.ring.highestSequence(), seenRepositions);
            }
        }
        if (firstPump && SMOKE) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-ANCHOR: speaker={} t={} stamp={} groupStart={} ringLow={} ringHigh={} size={} delay={} -> seq={} leadFromHead={} lineFrac={}",
                    System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                    soundInstance.getStartAnchorSequence(), groupStartSeq, ringLow, receiver.ring.highestSequence(),
                    receiver.ring.size(), soundInstance.getDelayFrames(), sync.nextSequence(),
                    receiver.ring.highestSequence() - sync.nextSequence(),
                    String.format("%.3f", receiver.smoothedHead.currentFrameExact(System.nanoTime())));
        }

        // At most five 1920-byte frames per read, in whole frames
        int bytesToReturn = Math.min(size, 1920 * 5);
        // Frames are 1920 bytes, which is 960 mono 16-bit samples or 20 ms at 48 kHz. A size of
        // 5000 gives 3840 bytes (two frames), and anything above 9600 is capped at five frames.
        bytesToReturn = bytesToReturn / 1920 * 1920;
        // A size below one frame rounds to zero, but one whole frame is still allocated, so the
        // buffer can be larger than size.
        if (bytesToReturn == 0) bytesToReturn = 1920;

        ByteBuffer result = ByteBuffer.allocateDirect(bytesToReturn);
        result.order(ByteOrder.LITTLE_ENDIAN);

        long startSeq = sync.nextSequence();
        int framesFilled = 0;
        int renderedThisRead = 0; // a real frame is in this buffer yet
        int padsThisRead = 0;
        while (result.hasRemaining()) {
            // Predicted line slot of whatever fills this iteration -- taken
            // before this slot advances the sequence.
            long lineBeforeSilence = sync.nextSequence() + sync.realisedDelayFrames();
            if (sync.consumeSilenceFrame()) {
                int silent = Math.min(1920, result.remaining());
                for (int i = 0; i < silent; i++) result.put((byte) 0);
                // A silence frame always consumes its slot (true); a pad may not.
                handedFrames.produceFiller(lineBeforeSilence, true);
                continue;
            }
            long wanted = sync.nextSequence();
            byte[] stereoPcm = receiver.ring.get(wanted);
            if (stereoPcm != null) {
                short[] surroundPcm = receiver.ring.surround(wanted);
                SurroundDownmix.Layout layout = receiver.surroundLayout;
                byte[] rendered = soundInstance.renderAudioFrame(() ->
                        renderFrame(stereoPcm, surroundPcm, layout, wanted));
                if (fadedOut) { // resuming from starvation / first ever frame
                    rendered = rampedIn(rendered);
                    fadedOut = false;
                    if (SMOKE) org.slf4j.LoggerFactory.getLogger("Soundstage")
                            .info("SOUNDSTAGE-DECLICK: speaker={} ramped in on resume",
                                    System.identityHashCode(soundInstance));
                }
                // The output lags one frame behind rendering: the previously held frame goes out
                // now and the new one is held. So the first real frame of a stream adds no bytes
                // to this read.
                if (reserve != null) {
                    result.put(reserve);
                    framesFilled++;
                    handedFrames.produceHeld();
                }
                reserve = rendered;
                // The mirror records the held frame with its sequence and its predicted line slot,
                // the sequence plus the realised delay.
                handedFrames.hold(wanted, wanted + sync.realisedDelayFrames());
                renderedThisRead++;
                sync.frameConsumed(System.currentTimeMillis());
                continue;
            }
            // An edge hold happens only on an empty buffer, since bytes already written must go
            // out. The read returns an empty buffer and the read index still advances.
            if (result.position() == 0
                    && StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())
                    && queuedBeyondPlayingBuffer() >= EDGE_HOLD_MIN_QUEUED_SAMPLES) {
                // Nothing produced yet but enough is still queued in the
                // engine: hand back nothing now and be asked again later.
                EDGE_HOLDS.incrementAndGet();
                break;
            }
            if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())
                    && (result.position() > 0 || reserve != null)) {
                if (result.position() == 0) {
                    handedFrames.produceHeld();
                    // A frame rendered in this same read is handed unchanged. Only a frame held
                    // over from an earlier read is faded out, and fadedOut then makes the next
                    // real frame ramp in.
                    if (renderedThisRead > 0) {
                        result.put(reserve);
                        reserve = null;
                    } else {
                        result.put(rampedTail(reserve));
                        reserve = null;
                        fadedOut = true;
                        if (SMOKE) org.slf4j.LoggerFactory.getLogger("Soundstage")
                                .info("SOUNDSTAGE-DECLICK: speaker={} ramped out into starvation",
                                        System.identityHashCode(soundInstance));
                    }
                    framesFilled++;
                }
                shortTotal++;
                if (SMOKE && shortTotal <= 5) {
                    org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                            "SOUNDSTAGE-SHORT: speaker={} read#{} wanted={} ringHigh={} filled={} shortTotal={}",
                            System.identityHashCode(soundInstance), readIndex, wanted,
                            receiver.ring.highestSequence(), framesFilled, shortTotal);
                }
                break;
            }
            // Gap: the wanted frame is missing
            long now = System.currentTimeMillis();
            long resyncDesigned = receiver.getDesignedPosition();
            long resyncTarget = resyncDesigned == -1 ? -1 : resyncDesigned - delayFrames;
            // The gap timeout grows by 20 ms per lead frame, so a lead of 10 frames gives 1700 ms.
            // The resync target is the designed position minus this speaker's delay, or -1 when
            // that position is unknown.
            if (sync.frameMissing(now, soundInstance.getLastPacketTime(), resyncTarget,
                    1500L + receiver.leadFrames * 20L) != StreamSyncState.Gap.END_OF_STREAM) {
                // The held earlier frame goes out ahead of the filler.
                if (reserve != null) {
                    result.put(reserve);
                    reserve = null;
                    framesFilled++;
                    handedFrames.produceHeld();
                    if (!result.hasRemaining()) continue;
                }
                // Missing because it has not been produced yet: starving at the edge.
                if (StreamSyncState.notYetProduced(wanted, receiver.ring.highestSequence())) {
                    receiver.recordEdgeStarvation(System.nanoTime());
                }
                // What the pad will consume, named before consuming it: the
                // retirement credits in produceFiller must mirror that choice.
                long lineBeforePad = sync.nextSequence() + sync.realisedDelayFrames();
                boolean slotConsumed = sync.padConsumesSlot(now, soundInstance.getLastPacketTime());
                padTotal++;
                padsThisRead++;
                if (SMOKE) {
                    org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                            "SOUNDSTAGE-PAD: speaker={} t={} read#{} wanted={} ringHigh={} filled={} slotConsumed={} padTotal={}",
                            System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                            readIndex, wanted, receiver.ring.highestSequence(), framesFilled, slotConsumed, padTotal);
                }
                // A pad writes a full 1920-byte frame of silence after any held frame went out.
                for (int i = 0; i < 1920; i++) result.put((byte) 0);
                handedFrames.produceFiller(lineBeforePad, slotConsumed);
                continue;
            }
            // End of stream
            if (result.position() == 0) {
                // End of stream with nothing written: the faded reserve is handed once, then only
                // empty buffers. These returns skip the read counter and the firstEmittedSeq
                // update.
                if (reserve != null && !tailFlushed) {
                    tailFlushed = true;
                    ByteBuffer tail = rampedTail(reserve);
                    reserve = null;
                    handedFrames.produceHeld();
                    if (SMOKE) org.slf4j.LoggerFactory.getLogger("Soundstage")
                            .info("SOUNDSTAGE-DECLICK: speaker={} ramped tail on stop",
                                    System.identityHashCode(soundInstance));
                    return tail;
                }
                return ByteBuffer.allocateDirect(0);
            }
            // Bytes already written go out, and any reserve waits for the next read.
            break;
        }

        if (SMOKE && (readIndex < 8 || padsThisRead > 0)) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-READ: speaker={} t={} read#{} fromSeq={} toSeq={} filled={} pads={} ringHigh={} bytes={}",
                    System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                    readIndex, startSeq, sync.nextSequence(), framesFilled, padsThisRead,
                    receiver.ring.highestSequence(), result.position());
        }

        readIndex++;
        result.flip();
        // Records the sequence at the start of the first read that returned bytes. The measurement
        // and join paths do nothing until it is set.
        if (firstEmittedSeq == -1 && result.remaining() > 0) {
            firstEmittedSeq = startSeq;
        }
        // Counts whole 1920-byte frames; maximumSkip and the trace read this.
        framesHanded += result.remaining() / 1920;
        if (SMOKE && readIndex % 25 == 0) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-CUM: speaker={} t={} handed={} nextSeq={} anchor={} real={} padC={} unaccounted={} padTotal={} shortTotal={}",
                    System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                    framesHanded, sync.nextSequence(), sync.anchorSeq(), sync.realConsumed(),
                    sync.padsConsumed(), sync.unaccounted(), padTotal, shortTotal);
        }
        return result;
    }

    private byte[] renderFrame(byte[] stereoPcm, short[] surroundPcm, SurroundDownmix.Layout layout, long sequence) {
        ByteBuffer processedMonoBuffer = SpeakerOutput.render(stereoPcm, surroundPcm, layout,
                soundInstance.getChannelMode(), soundInstance.getDsp(), soundInstance.getSpeakerGain());
        ShortBuffer processedMonoShorts = processedMonoBuffer.asShortBuffer();
        soundInstance.traceFrame(sequence, processedMonoShorts, format.getSampleRate());
        // The trace reads through a short view. The position is reset to 0 so the copy takes the
        // whole rendered buffer.
        processedMonoBuffer.position(0);
        byte[] rendered = new byte[processedMonoBuffer.remaining()];
        processedMonoBuffer.get(rendered);
        return rendered;
    }

    private volatile long firstEmittedSeq = -1;
    private static final int JOIN_ANCHOR_MARGIN_FRAMES = 2;
    private volatile GroupStartClock heldGroup;
    // The mixer's current position in this stream's group-sample axis,
    // set by locateMixer.
    private double mixerGroupSample;
    // Nanoseconds per sample at 48 kHz.
    private static final double NANOS_PER_SAMPLE = 1e9 / 48_000;

    /** Where a mid-group joiner should anchor, measured from the group's
     *  sample at the current device clock -- or -1 when nothing can be
     *  measured (caller falls back to getGroupStartSequence). The anchor is
     *  kept within the ring's bounds. */
    private long measuredJoinAnchor(ClientAudioReceiver receiver, long ringLow, long ringHigh) {
        if (!probeDeviceClockSupport()) return -1;
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
        if (device == 0) return -1;
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, AL_DEVICE_CLOCK_SOFT);
        java.util.OptionalDouble groupSample =
                receiver.groupSampleAt(now, soundInstance.getPos());
        if (groupSample.isEmpty()) return -1;

        // Group sample to frame number at 960 samples per frame, then two frames earlier: 96,500
        // gives frame 100, anchored at 98. A ring bound of -1 means unknown and skips its clamp.
        // The floor is applied last, so it wins if the bounds cross.
        long anchor = (long) Math.floor(groupSample.getAsDouble() / 960.0) - JOIN_ANCHOR_MARGIN_FRAMES;
        if (ringHigh != -1) anchor = Math.min(anchor, ringHigh);
        if (ringLow != -1) anchor = Math.max(anchor, ringLow);
        return anchor;
    }

    /** Schedule the first buffer for alignment on the group sample.
     *  Returns true if it scheduled a device-clock start. The skip is taken
     *  from the group position at the scheduled start; a skip outside what
     *  has been queued restarts the whole group instead. */
    public boolean playAlignedToGroup(int source) {
        // Something must already be handed (firstEmittedSeq set), since the skip is measured
        // within the queued buffers.
        if (!probeDeviceClockSupport()
                || !soundInstance.isAlignToPlayingGroup()
                || firstEmittedSeq == -1) return false;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return false;
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
        if (device == 0) return false;
        // The start is the device clock plus the join lead, so the group sample is taken at the
        // moment playback will begin.
        long start = SOFTDeviceClock.alcGetInteger64vSOFT(device, AL_DEVICE_CLOCK_SOFT)
                + joinStartLeadNanos;
        OptionalDouble groupSample = receiver.groupSampleAt(start, soundInstance.getPos());
        if (groupSample.isEmpty()) {
            restartGroupAfterFailedJoin(receiver, "no fresh sibling observation", 0);
            return false;
        }
        double seek = legacyGroupMapping()
                ? handedFrames.legacyQueueOffsetOf(groupSample.getAsDouble(),
                firstEmittedSeq, sync.realisedDelayFrames())
                : handedFrames.queueOffsetOf(groupSample.getAsDouble());
        // Fault: the seek is off by three frames.
        int offsetFrames = RigStaging.fault("join-offset") ? 3 : 0;
        // NaN from the map becomes -1 and so fails the range check. The fault adds 2880 samples,
        // three 960-sample frames.
        long skipSamples = Double.isNaN(seek)
                ? -1 : Math.round(seek) + offsetFrames * 960L;
        // At least one frame must remain after the skip: with 5 frames handed the skip may be at
        // most 3840 samples. The Integer.MAX_VALUE bound keeps the int cast below exact.
        long maximumSkip = Math.max(0, framesHanded * 960L
                - 960L);
        if (skipSamples < 0 || skipSamples > maximumSkip || skipSamples > Integer.MAX_VALUE) {
            // A failed join flags every stream of the receiver for restart, this one included.
            restartGroupAfterFailedJoin(receiver, "queued " + framesHanded * 960L
                    + " samples", skipSamples);
            return false;
        }
        // The offset is set before the scheduled play so that playback begins at the skipped
        // sample.
        AL10.alSourcei(source, AL11.AL_SAMPLE_OFFSET, (int) skipSamples);
        SOFTSourceStartDelay.alSourcePlayAtTimeSOFT(source, start);
        if (SMOKE) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-DEVICE-CLOCK: aligned speaker={} first={} skip={} start={}",
                    System.identityHashCode(soundInstance), firstEmittedSeq, skipSamples, start);
        }
        return true;
    }

    /** Group start alignment. With a device clock the source is scheduled
     *  at the group's claimed start; if that has already passed it plays at
     *  once. Without a device clock the source is held until the group is
     *  ready. */
    public boolean playAtGroupStart(int source) {
        GroupStartClock group = soundInstance.getGroupStart();
        if (group == null) return false;

        // Without a device clock the source is always held and true is returned.
        if (!probeDeviceClockSupport()) return holdForGroup(group, source);
        long context = ALC10.alcGetCurrentContext();
        long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
        if (device == 0) return false;
        long now = SOFTDeviceClock.alcGetInteger64vSOFT(device, AL_DEVICE_CLOCK_SOFT);
        // Under the split fault each claimant starts 60 ms after the previous one.
        long start = group.claim(now + joinStartLeadNanos)
                + (splitGroupStart() ? group.nextIndex() * 60_000_000L : 0);
        // A start already passed is not scheduled, and false leaves the caller to play at once. An
        // unknown device also returns false.
        if (start <= now) {
            if (SMOKE) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").warn(
                        "SOUNDSTAGE-DEVICE-CLOCK: group start passed {} ms ago, speaker={} plays at once",
                        (now - start) / 1_000_000, System.identityHashCode(soundInstance));
            }
            return false;
        }
        SOFTSourceStartDelay.alSourcePlayAtTimeSOFT(source, start);
        if (SMOKE) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-DEVICE-CLOCK: group start speaker={} start={} leadMs={}",
                    System.identityHashCode(soundInstance), start, (start - now) / 1_000_000);
        }
        return true;
    }

    /** Without a device-clock stamp, the group's sources are held and
     *  started together with one alSourcePlayv once the group is complete,
     *  or when releaseHeldGroupIfDue finds the hold has timed out. */
    private boolean holdForGroup(GroupStartClock group, int source) {
        heldGroup = group;
        long now = System.nanoTime();
        int[] start = group.hold(source, now);
        // Under the split fault the first member is released at once, with a zero timeout.
        if (start == null && splitGroupStart() && group.nextIndex() == 0) {
            start = group.releaseIfDue(now, 0);
        }
        if (start != null) playTogether(start);
        return true;
    }

    /** Releases a timed-out hold (partial group). */
    public void releaseHeldGroupIfDue() {
        GroupStartClock group = heldGroup;
        if (group == null) return;
        int[] start = group.releaseIfDue(System.nanoTime(),
                splitGroupStart() ? 60_000_000L : 150_000_000L);
        if (start != null) playTogether(start);
    }

    private static boolean splitGroupStart() {
        return RigStaging.fault("split-starts");
    }

    private void playTogether(int[] sources) {
        AL10.alSourcePlayv(sources);
        if (SMOKE) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-DEVICE-CLOCK: group of {} started together (alSourcePlayv)", sources.length);
        }
    }

    private void restartGroupAfterFailedJoin(ClientAudioReceiver receiver, String reason, long skip) {
        for (StreamingSoundInstance stream : receiver.streams.values()) {
            stream.setNeedsRestart(true);
        }
        if (SMOKE) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").warn(
                    "SOUNDSTAGE-DEVICE-CLOCK: could not align speaker={} skip={} ({}) -> group restart",
                    System.identityHashCode(soundInstance), skip, reason);
        }
    }

    /** A device-clock measurement: the source's fixed-point (32.32) sample
     *  offset at the given device clock. Records the mixer's group-sample
     *  position against that clock with the receiver. */
    public void onDeviceClockMeasure(long fixedPointSampleOffset, long deviceClockNanos) {
        if (firstEmittedSeq == -1) return;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (renderMeasureBroken) {
            // No mixer position to publish: this stream stops being measured.
            return;
        }
        // 32.32 fixed point to samples: 0x1_8000_0000 is 1.5 samples.
        double sourceOffset = fixedPointSampleOffset / 4_294_967_296.0;
        if (!locateMixer(sourceOffset)) return;
        receiver.recordDeviceClock(soundInstance, mixerGroupSample, deviceClockNanos);
        // Long.MIN_VALUE marks the heard time as absent on this path; the render-clock path does
        // the same for the device clock.
        recordMixer(receiver, deviceClockNanos, Long.MIN_VALUE, System.nanoTime());
    }

    /** Where the mixer is on this stream's group-sample axis, or
     *  whether that position can be named at all -- the one
     *  reading both measurement paths depend on. */
    private boolean locateMixer(double queueOffset) {
        if (legacyGroupMapping()) {
            mixerGroupSample = handedFrames.legacyGroupSampleAt(queueOffset,
                    firstEmittedSeq, sync.realisedDelayFrames());
            return true;
        }
        if (!handedFrames.locate(queueOffset)) {
            // The offset cannot be located in the map: nothing is recorded.
            return false;
        }
        mixerGroupSample = handedFrames.locatedGroupSample();
        return true;
    }

    /** Publishes the mixer's current group-sample position to the receiver,
     *  used by both measurement paths. */
    private void recordMixer(ClientAudioReceiver receiver, long deviceClockNanos,
                             long heardAtNanos, long sampledAtNanos) {
        receiver.recordMixer(soundInstance, mixerGroupSample,
                legacyGroupMapping() ? null : handedFrames.heardDelays(),
                deviceClockNanos, heardAtNanos, handedEndSample(), sampledAtNanos);
    }

    /** The group-sample position at the end of everything handed to the engine. */
    private double handedEndSample() {
        return legacyGroupMapping()
                ? handedFrames.legacyHandedEndSample(firstEmittedSeq, sync.realisedDelayFrames())
                : handedFrames.handedEndSample();
    }

    /** A render-clock measurement: the source's sample offset and the
     *  engine's output latency at the sampled time. The mixer position is
     *  fed into the render clock map, and once that yields a heard offset,
     *  the heard time is recorded with the receiver. */
    public void onRenderClock(double sourceOffsetSamples, long latencyNanos,
                              long sampledAtNanos, long device) {
        if (firstEmittedSeq == -1) return;
        if (renderMeasureBroken) {
            return;
        }
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver == null) return;
        if (!locateMixer(sourceOffsetSamples)) return;
        // Group samples as nanoseconds at 48 kHz: 48,000 samples is 1e9 ns, and 960 samples is 20
        // ms.
        long asClock = Math.round(mixerGroupSample * NANOS_PER_SAMPLE);
        renderClock.offer(asClock, latencyNanos, sampledAtNanos);
        long offset = renderClock.heardOffsetNanos();
        // Long.MIN_VALUE means the map has no heard offset yet.
        if (offset == Long.MIN_VALUE) return;
        recordMixer(receiver, Long.MIN_VALUE, asClock - offset, sampledAtNanos);
    }

    private final DeviceClockMap renderClock = new DeviceClockMap();
    // Mirror of what this speaker has handed to the engine.
    private final HandedFrameMap handedFrames = new HandedFrameMap();
    /** The mirror can no longer describe the engine's queue; once set,
     *  the speaker stops being measured and stays so. */
    private volatile boolean renderMeasureBroken;
    private int renderMeasureCount;

    /** Queued samples beyond the buffer the mixer is playing; zero
     *  once the mirror is broken, so the edge hold is disabled. */
    private long queuedBeyondPlayingBuffer() {
        return renderMeasureBroken ? 0 : handedFrames.samplesBeyondHead();
    }

    public boolean isQueueMirrorBroken() {
        return renderMeasureBroken;
    }

    /** The engine's queued buffer count must match the mirror's. */
    public void onBuffersQueued(int alQueued) {
        // Once the mirror is broken the check is skipped, so the warning is logged once per
        // stream.
        if (!renderMeasureBroken
                && alQueued != handedFrames.queuedBuffers()) {
            markMirrorBroken();
            org.slf4j.LoggerFactory.getLogger("Soundstage").warn(
                    "Soundstage: OpenAL holds {} buffers for a speaker whose mirror"
                            + " holds {}; edge hold disabled for this stream",
                    alQueued, handedFrames.queuedBuffers());
        }
    }

    /** A retirement the mirror cannot account for breaks it. */
    public void onBuffersUnqueued(int count) {
        if (!handedFrames.retired(count)) markMirrorBroken();
    }

    private void markMirrorBroken() {
        renderMeasureBroken = true;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        // The receiver is told to forget this speaker's device-clock record. With no receiver
        // there is nothing to clear.
        if (receiver != null) receiver.forgetDeviceClock(soundInstance);
    }

    public void onRenderMeasure(int sampleOffset, long nanos) {
        if (renderMeasureBroken) return;
        // Read once so the check and the use see the same value.
        long first = firstEmittedSeq;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(soundInstance.getReceiverPos());
        if (receiver != null && first != -1) {
            double lineExact = receiver.smoothedHead.currentFrameExact(nanos);
            if (Double.isNaN(lineExact)) return;
            if (!handedFrames.locate(sampleOffset)) return;
            // Samples played so far: retired buffers plus the offset in the current one.
            long rendered = handedFrames.retiredSamples() + sampleOffset;
            double contentAtMixer = handedFrames.locatedContentSample()
                    / 960.0;
            // Lateness in frames: line position minus lead plus one, minus the mixer's group
            // sample in frames. It is only traced, and nothing but the count changes.
            double lateFrames = lineExact - receiver.leadFrames + 1.0
                    - handedFrames.locatedGroupSample() / 960.0;
            renderMeasureCount++;
            if (SMOKE && (renderMeasureCount <= 6 || renderMeasureCount % 50 == 0)) {
                org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                        "SOUNDSTAGE-AUDIBLE: speaker={} t={} late={} rendered={} first={} atMixer={} queued={} bufs={}",
                        System.identityHashCode(soundInstance), System.currentTimeMillis() % 1000000,
                        String.format("%.3f", lateFrames), rendered, first,
                        String.format("%.3f", contentAtMixer),
                        String.format("%.3f", (framesHanded * 960.0 - rendered)
                                / 960.0), handedFrames.queuedBuffers());
            }
            return;
        }
    }

    @Override
    public void close() throws IOException {
        // Only marks the channel closed; nothing else here is released.
        soundInstance.markChannelClosed();
    }

}
