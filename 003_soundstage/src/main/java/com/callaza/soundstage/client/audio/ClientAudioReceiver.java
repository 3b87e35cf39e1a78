package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.ArrivalLateness;
import com.callaza.soundstage.core.AudibleClock;
import com.callaza.soundstage.core.DeviceClockTimeline;
import com.callaza.soundstage.core.HeardDelays;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.PcmRing;
import com.callaza.soundstage.core.SmoothedHead;
import com.callaza.soundstage.core.StartPhaseGrid;
import com.callaza.soundstage.core.video.AudioTimeline;

import java.util.ArrayList;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2338;
import net.minecraft.class_310;

public class ClientAudioReceiver {
    public final class_2338 receiverPos;
    public final OpusCodec.Decoder decoder;
    public final PcmRing ring = new PcmRing();

    public final Map<class_2338, StreamingSoundInstance> streams = new ConcurrentHashMap<>();
    private final AudioTimeline timeline = new AudioTimeline();

    public AudioTimeline timeline() {
        return timeline;
    }

    /* Speaker animations keyed by their wiring; every stream on the same key
       shares one animation. */
    private final Map<SpeakerAnimation.Key, SpeakerAnimation> animations = new ConcurrentHashMap<>();

    SpeakerAnimation animationFor(SpeakerAnimation.Key key) {
        // computeIfAbsent makes every stream on the same key share one instance.
        return animations.computeIfAbsent(key, k -> new SpeakerAnimation(k.acoustics()));
    }

    /* Drops and clears the animation once no remaining stream uses its key. */
    void releaseAnimation(SpeakerAnimation.Key key) {
        // Call this after the releasing stream has left streams or changed its key. Otherwise it
        // still matches here and the animation is kept.
        for (StreamingSoundInstance other : streams.values()) {
            if (key.equals(other.animationKey())) return;
        }
        SpeakerAnimation dropped = animations.remove(key);
        if (dropped != null) dropped.clear();
    }

    /* The latest device-clock fix per speaker position. */
    private final Map<class_2338, DeviceClockObservation> deviceClockObservations = new ConcurrentHashMap<>();
    static final long NO_DEVICE_CLOCK = Long.MIN_VALUE;
    static final long HEARD_FROM_DEVICE_CLOCK = Long.MIN_VALUE;

    /* A fix remembers the stream that produced it, so fixes of a stream that
       has since been replaced at the same position are ignored. */
    private record DeviceClockObservation(StreamingSoundInstance stream, DeviceClockTimeline.Point point) {}

    void recordDeviceClock(StreamingSoundInstance stream, double groupSample, long deviceClockNanos) {
        class_2338 pos = stream.getPos();
        // A stream that is no longer the one registered at its position records nothing, so a
        // replaced stream cannot overwrite the fix of its successor.
        if (streams.get(pos) != stream) return;
        deviceClockObservations.put(pos, new DeviceClockObservation(stream, new DeviceClockTimeline.Point(groupSample, deviceClockNanos)));
    }

    void forgetDeviceClock(StreamingSoundInstance stream) {
        // Returning null from computeIfPresent removes the entry. The entry is removed only when
        // it belongs to this stream, so a successor's fix or report survives.
        deviceClockObservations.computeIfPresent(stream.getPos(), (pos, observation) -> observation.stream() == stream ? null : observation);
        mixerObservations.computeIfPresent(stream.getPos(), (pos, observation) -> observation.stream() == stream ? null : observation);
    }

    /* The latest mixer report of a stream: its group sample, heard delays,
       device-clock and wall-clock heard instants, the end of what was handed
       to the mixer, and when the report was taken. */
    private record MixerObservation(StreamingSoundInstance stream, double groupSample, HeardDelays heardDelays, long deviceClockNanos, long heardAtNanos, double handedEndSample, long sampledAtNanos) {}

    private final Map<class_2338, MixerObservation> mixerObservations = new ConcurrentHashMap<>();
    public static final double NO_OWN_SEQUENCE = Double.NEGATIVE_INFINITY;

    void recordMixer(StreamingSoundInstance stream, double groupSample, HeardDelays heardDelays, long deviceClockNanos,
            long heardAtNanos, double handedEndSample, long sampledAtNanos) {
        class_2338 pos = stream.getPos();
        // As with device-clock fixes, a report from a stream no longer registered at its position
        // is dropped.
        if (streams.get(pos) != stream) return;
        mixerObservations.put(pos, new MixerObservation(stream, groupSample, heardDelays, deviceClockNanos, heardAtNanos,
                handedEndSample, sampledAtNanos));
    }

    /* The stream's own sequence for a group sequence: the group sequence minus
       the heard delay at that point (960 samples per frame). NO_OWN_SEQUENCE
       without a fresh report, NaN when the delay is undefined there. */
    double ownSequenceAt(StreamingSoundInstance stream, double groupSequence) {
        MixerObservation observation = mixerObservations.get(stream.getPos());
        if (observation == null || observation.stream() != stream || observation.heardDelays() == null
                || System.nanoTime() - observation.sampledAtNanos() > 250_000_000L) return NO_OWN_SEQUENCE;
        // Heard delays are looked up by group sample, so the frame sequence is scaled to samples,
        // while the delay comes back in frames. For example, sequence 100 looks up sample 96000,
        // and a delay of 2.5 gives own sequence 97.5.
        double delay = observation.heardDelays().delayAt(groupSequence * 960.0);
        // Negative infinity from the delay lookup is treated like a missing report, so it is
        // checked before NaN, which is passed through.
        if (delay == Double.NEGATIVE_INFINITY) return NO_OWN_SEQUENCE;
        return Double.isNaN(delay) ? Double.NaN : groupSequence - delay;
    }

    boolean hasDeviceClockReference() {
        for (Map.Entry<class_2338, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            // Compares by identity, so a fix left behind by a replaced stream does not count as a
            // reference.
            if (streams.get(entry.getKey()) == observation.stream()) return true;
        }
        return false;
    }

    /* The group sample at a device-clock instant, as the median over the other
       speakers' current fixes. */
    OptionalDouble groupSampleAt(long deviceClockNanos, class_2338 joiningSpeaker) {
        ArrayList<DeviceClockTimeline.Point> points = new ArrayList<>();
        for (Map.Entry<class_2338, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            // The joining speaker's own fix is left out, so it cannot pull the median it is being
            // placed by.
            if (entry.getKey().equals(joiningSpeaker)) continue;
            DeviceClockObservation observation = entry.getValue();
            if (streams.get(entry.getKey()) == observation.stream()) points.add(observation.point());
        }
        // Interpolates at 48000 samples per second and drops fixes older than 250 ms. With no
        // usable fix the result is empty.
        return DeviceClockTimeline.medianAt(points, deviceClockNanos, 48000, 250_000_000L);
    }

    /* Spread in frames between undelayed speakers at the newest fix, or -1. */
    public double audibleSpreadFrames() {
        long newest = Long.MIN_VALUE;
        for (Map.Entry<class_2338, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            // Speakers with a configured delay lag on purpose, so only undelayed ones count toward
            // the spread.
            if (streams.get(entry.getKey()) != observation.stream() || observation.stream().getDelayFrames() != 0) continue;
            newest = Math.max(newest, observation.point().deviceClockNanos());
        }
        return newest == Long.MIN_VALUE ? -1.0 : audibleSpreadFrames(newest);
    }

    /* Spread in frames between the undelayed speakers' fixes projected to the
       given device-clock instant; -1 with fewer than two recent fixes. */
    public double audibleSpreadFrames(long deviceClockNanos) {
        // Starts at -Double.MAX_VALUE, not Double.MIN_VALUE, because the latter is the smallest
        // positive double and would hide negative projections.
        double lowest = Double.MAX_VALUE;
        double highest = -Double.MAX_VALUE;
        int seen = 0;
        for (Map.Entry<class_2338, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            if (streams.get(entry.getKey()) != observation.stream() || observation.stream().getDelayFrames() != 0) continue;
            long age = deviceClockNanos - observation.point().deviceClockNanos();
            // Only fixes taken at or before the instant and at most 250 ms old are projected. For
            // example, group sample 1000 fixed 100 ms earlier projects to 1000 + 100,000,000 ×
            // 4.8e-05 = 5800.
            if (age >= 0L && age <= 250_000_000L) {
                // 48 kHz: samples per nanosecond
                double at = observation.point().groupSample() + age * 4.8e-05;
                lowest = Math.min(lowest, at);
                highest = Math.max(highest, at);
                seen++;
            }
        }
        // Dividing the sample spread by 960 gives frames. For example, projections of 5800 and
        // 6280 are 0.5 frames apart.
        return seen < 2 ? -1.0 : (highest - lowest) / 960.0;
    }

    /* The estimate of the sequence currently audible on this receiver. */
    private final AudibleClock audibleClock = new AudibleClock();
    private final AudibleClock.Positions heardPositions = new AudibleClock.Positions();

    /* Mixer observations older than this are ignored. */
    private static final long MIXER_FRESH_NANOS = 250_000_000L;

    /* Diagnostic clock trace, enabled with -Dsoundstage.synctrace=true. */
    private static final boolean CLOCK_TRACE = Boolean.getBoolean("soundstage.synctrace");
    private static final long CLOCK_TRACE_INTERVAL_NANOS = 2_000_000_000L;
    private long lastClockTraceNanos;

    public AudibleClock.Source audibleClockSource() {
        return audibleClock.source();
    }

    /* Device clock status, how many speakers had a channel measured, and how
       many queue mirrors are out of step. */
    public String audibleClockDiagnosis() {
        int speakers = 0;
        int broken = 0;
        for (StreamingSoundInstance instance : streams.values()) {
            JitterAudioStream stream = instance.getJitterStream();
            if (stream == null) continue;
            speakers++;
            if (stream.isQueueMirrorBroken()) broken++;
        }
        // measuredSpeakers is the count from the latest audible-clock sample, while speakers
        // counts streams that have a jitter stream now.
        return "device clock " + DeviceClockSampler.status() + "; " + measuredSpeakers + " of " + speakers
                + " speaker(s) with a channel measured; " + broken + " queue mirror(s) out of step";
    }

    private int measuredSpeakers;

    private final com.callaza.soundstage.core.TraceBuffer leftLevel = new com.callaza.soundstage.core.TraceBuffer(150);
    private final com.callaza.soundstage.core.TraceBuffer rightLevel = new com.callaza.soundstage.core.TraceBuffer(150);
    private final com.callaza.soundstage.core.LevelMeterModel leftMeter = new com.callaza.soundstage.core.LevelMeterModel(48000);
    private final com.callaza.soundstage.core.LevelMeterModel rightMeter = new com.callaza.soundstage.core.LevelMeterModel(48000);

    /* Flat pass-through filters: the meter renders each side through
       SpeakerOutput without any EQ. */
    private final com.callaza.soundstage.core.AudioDSP leftFlat =
            new com.callaza.soundstage.core.AudioDSP(com.callaza.soundstage.core.AudioDSP.FilterType.NONE, 48000, 1000, 0.707f);
    private final com.callaza.soundstage.core.AudioDSP rightFlat =
            new com.callaza.soundstage.core.AudioDSP(com.callaza.soundstage.core.AudioDSP.FilterType.NONE, 48000, 1000, 0.707f);

    /* The tubes' thermal state, advanced once per traced frame from the mean
       levels of both sides. */
    private final com.callaza.soundstage.core.TubeThermalModel tubes = new com.callaza.soundstage.core.TubeThermalModel();
    /**
     * 20 ms per frame, the same as 960 samples at 48 kHz.
     */
    private static final float FRAME_SECONDS = 0.02f;
    private final AtomicInteger unfilteredFrames = new AtomicInteger();
    private final AtomicInteger wrongFilterFrames = new AtomicInteger();

    public void traceOutput(long sequence, byte[] stereoPcm, int speakerCount) {
        float[] left = leftMeter.trace(com.callaza.soundstage.core.SpeakerOutput.render(stereoPcm,
                com.callaza.soundstage.core.ChannelMode.LEFT, leftFlat).asShortBuffer());
        float[] right = rightMeter.trace(com.callaza.soundstage.core.SpeakerOutput.render(stereoPcm,
                com.callaza.soundstage.core.ChannelMode.RIGHT, rightFlat).asShortBuffer());
        leftLevel.record(sequence, left);
        rightLevel.record(sequence, right);
        tubes.advance(com.callaza.soundstage.core.TubeThermalModel.drive(mean(left),
                mean(right), speakerCount), FRAME_SECONDS);
    }

    private static float mean(float[] trace) {
        // An empty trace yields 0 instead of the NaN from 0/0.
        if (trace.length == 0) return 0.0f;
        float total = 0.0f;
        for (float value : trace) {
            total += value;
        }
        return total / trace.length;
    }

    public float tubeGlow() {
        return tubes.glow();
    }

    public float tubeRedness() {
        return tubes.redness();
    }

    public String meterTraceState() {
        return leftLevel.size() + " frames, sequences " + leftLevel.lowestSequence() + ".." + leftLevel.highestSequence();
    }

    public float sampleLeftLevel(double sequence) {
        return leftLevel.sample(sequence);
    }

    public float sampleRightLevel(double sequence) {
        return rightLevel.sample(sequence);
    }

    public final Map<class_2338, com.callaza.soundstage.core.SpeakerAcoustics> declaredAcoustics = new ConcurrentHashMap<>();

    public final Map<class_2338, Integer> declaredVolumes = new ConcurrentHashMap<>();

    /* Counts rendered frames that had no filter resolved, and frames that
       were rendered with the wrong filter. */
    void recordFilterFrame(boolean unfiltered, boolean wrongFilter) {
        if (unfiltered) unfilteredFrames.incrementAndGet();
        if (wrongFilter) wrongFilterFrames.incrementAndGet();
    }

    void recordWrongFilterFrames(int frames) {
        if (frames > 0) wrongFilterFrames.addAndGet(frames);
    }

    public int getUnfilteredFrames() {
        return unfilteredFrames.get();
    }

    public int getWrongFilterFrames() {
        return wrongFilterFrames.get();
    }

    public ClientAudioReceiver(class_2338 pos, OpusCodec.Decoder decoder) {
        this.receiverPos = pos;
        this.decoder = decoder;
    }

    public long getLowestSequence() {
        return ring.lowestSequence();
    }

    /* The farthest logical read position (read sequence plus realised delay)
       of any stream, falling back to the current playhead. */
    public long getReferencePlayhead() {
        long maxPlayhead = -1;
        for (StreamingSoundInstance inst : streams.values()) {
            if (inst.getJitterStream() != null) {
                long s = inst.getJitterStream().getNextSequenceToRead();
                // Streams that have not started reading report -1 and are skipped.
                if (s == -1) continue;
                // The realised delay is added, so a delayed speaker counts as further along. For
                // example, reading 100 with a 3-frame delay gives 103.
                long logical = s + inst.getJitterStream().getRealisedDelayFrames();
                if (logical > maxPlayhead) {
                    maxPlayhead = logical;
                }
            }
        }
        if (maxPlayhead != -1) return maxPlayhead;

        long lowest = getCurrentPlayhead();
        return lowest;
    }

    // The farthest-ahead speaker: the live edge.
    public long getCurrentPlayhead() {
        long maxPlayhead = -1;
        for (StreamingSoundInstance inst : streams.values()) {
            if (inst.getJitterStream() != null) {
                long s = inst.getJitterStream().getNextSequenceToRead();
                // A stream that is not reading yet reports -1, which never beats the initial -1.
                if (s > maxPlayhead) {
                    maxPlayhead = s;
                }
            }
        }
        if (maxPlayhead != -1) return maxPlayhead;

        long lowest = getLowestSequence();
        if (lowest == -1) return -1;
        long highest = ring.highestSequence();
        if (highest == -1) return lowest;
        // Nothing reads yet: stay leadFrames behind the newest sequence,
        // never below the oldest buffered frame or the resume floor.
        return Math.max(Math.max(lowest, resumeFloorSequence), highest - leadFrames + 1L);
    }

    /* The sequence a stream joining the group starts at, kept inside the
       ring's window and above the resume floor. */
    private long groupStartSequence(long lowest) {
        long highest = ring.highestSequence();
        if (highest == -1) return lowest;
        /* Snap the smoothed head's designed position to the start-phase grid. */
        double designedExact = smoothedHead.currentFrameExact(System.nanoTime()) - leadFrames + 1.0;
        long floor = Math.max(lowest, resumeFloorSequence);
        if (!Double.isNaN(designedExact)) {
            long anchor = startPhaseGrid.anchorFor(designedExact);
            // The grid anchor is capped at the newest buffered sequence, so a start never points
            // past the ring.
            if (anchor > highest) anchor = highest;
            return Math.max(floor, anchor);
        }
        // Nothing observed yet: leadFrames behind the newest sequence.
        return Math.max(floor, highest - leadFrames + 1L);
    }

    public volatile Set<class_2338> lastDispatchTargets = Set.of();
    public volatile long lastPacketNanos = 0;
    // In-flight frames kept as jitter buffer: added to every speaker's delay so
    // late/jittered frames are absorbed rather than played in their arrival gap.
    public volatile int leadFrames = 25;
    public volatile int latenessFrames;
    public final ArrivalLateness arrivalLateness = new ArrivalLateness();

    // Lower bound for the next start sequence; -1 when unset.
    public volatile long resumeFloorSequence = -1;

    // The latest edge starvation and the start of the current streak.
    public volatile long lastEdgeStarvedNanos;
    public volatile long edgeStarvedSinceNanos;

    public void recordEdgeStarvation(long nowNanos) {
        // A gap of more than 200 ms since the last starvation starts a new streak.
        if (nowNanos - lastEdgeStarvedNanos > 200_000_000L) edgeStarvedSinceNanos = nowNanos;
        lastEdgeStarvedNanos = nowNanos;
    }

    /* How long the current streak has lasted: zero once it has aged out. */
    public long edgeStarvedMillis(long nowNanos) {
        // 0 means no starvation has been recorded yet.
        if (lastEdgeStarvedNanos == 0L || nowNanos - lastEdgeStarvedNanos > 200_000_000L) return 0L;
        // The streak runs from its first to its latest starvation, not up to now.
        return (lastEdgeStarvedNanos - edgeStarvedSinceNanos) / 1_000_000L;
    }

    /* Grid that start sequences of joining streams are anchored to. */
    private final StartPhaseGrid startPhaseGrid = new StartPhaseGrid();

    /* Render frame counter shared by all receivers, advanced by endRenderFrame(). */
    private static long renderFrame;

    public long getGroupStartSequence() {
        long lowest = getLowestSequence();
        if (lowest == -1) return -1;
        return groupStartSequence(lowest);
    }

    /* Samples the audible clock from the reference playhead and the fresh
       mixer observations. */
    public double getAudibleSequence() {
        long now = System.nanoTime();
        long productionCap = getReferencePlayhead();

        /* Whether any stream is already reading from its jitter queue. */
        boolean queueTruth = false;
        for (StreamingSoundInstance inst : streams.values()) {
            JitterAudioStream stream = inst.getJitterStream();
            if (stream != null && stream.getNextSequenceToRead() != -1) {
                queueTruth = true;
                break;
            }
        }

        DeviceClockSampler.DeviceTime device = DeviceClockSampler.current();
        heardPositions.clear();
        for (Map.Entry<class_2338, MixerObservation> entry : mixerObservations.entrySet()) {
            MixerObservation observation = entry.getValue();
            // Reports from replaced streams, and reports older than MIXER_FRESH_NANOS, are left
            // out of the heard positions.
            if (streams.get(entry.getKey()) != observation.stream() || now - observation.sampledAtNanos() > MIXER_FRESH_NANOS) continue;
            /* Observations with a device-clock stamp are placed on the device
               clock and need a current device time; others keep their wall stamp. */
            long positionNanos;
            if (observation.deviceClockNanos() != NO_DEVICE_CLOCK) {
                // A device-stamped report cannot be placed without a current device time, so it is
                // skipped rather than mixed with wall-clock stamps.
                if (device == null) continue;
                positionNanos = observation.deviceClockNanos() - device.heardOffsetNanos();
            } else {
                positionNanos = observation.heardAtNanos();
            }
            heardPositions.add(observation.groupSample(), positionNanos, observation.handedEndSample(), now);
        }
        /* Device latency in 20 ms frames. */
        double sinkFrames = device == null ? 0.0 : device.latencyNanos() / 20_000_000.0;
        double audible = audibleClock.sample(now, new AudibleClock.Reading(
                productionCap, queueTruth, heardPositions.medianSequence(), heardPositions.capSequence(), sinkFrames));
        // audibleClockDiagnosis reports this count, so it stays 0 until the audible sequence has
        // been sampled.
        measuredSpeakers = heardPositions.count();

        // Rate-limited to one line every 2 s, and skipped while no playhead is known (-1).
        if (CLOCK_TRACE && now - lastClockTraceNanos > CLOCK_TRACE_INTERVAL_NANOS && productionCap != -1) {
            lastClockTraceNanos = now;
            double fillAudibleSequence = productionCap - 8.0;
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "SOUNDSTAGE-CLOCK: receiver={} source={} speakers={} audible={} fillMinus8={} ({} frames ahead) fillLead={} deviceLatencyMs={}",
                    receiverPos.method_23854(),
                    audibleClock.source(),
                    heardPositions.count(),
                    String.format(java.util.Locale.ROOT, "%.2f", audible),
                    String.format(java.util.Locale.ROOT, "%.2f", fillAudibleSequence),
                    audible < 0 ? "n/a" : String.format(java.util.Locale.ROOT, "%+.2f", fillAudibleSequence - audible),
                    String.format(java.util.Locale.ROOT, "%.2f", audibleClock.fillLeadFrames()),
                    device == null ? "n/a" : String.format(java.util.Locale.ROOT, "%.2f", device.latencyNanos() / 1_000_000.0));
        }
        return audible;
    }

    /* The audible sequence, sampled at most once per render frame. */
    public double audibleSequenceThisFrame() {
        // renderFrame is shared by all receivers and starts at 0, while sampledFrame starts at -1.
        // The first call always samples, and later calls in the same frame reuse the value.
        long frame = renderFrame;
        if (sampledFrame != frame) {
            sampledFrame = frame;
            sampledAudible = getAudibleSequence();
        }
        return sampledAudible;
    }

    public static void endRenderFrame() {
        renderFrame++;
    }

    public static long renderFrame() {
        return renderFrame;
    }

    private long sampledFrame = -1;
    private double sampledAudible;

    /* Smoothed estimate of the newest arriving sequence over time. */
    public final SmoothedHead smoothedHead = new SmoothedHead();

    /* The smoothed head minus the lead, clamped to the ring's window;
       -1 before any sequence is observed. */
    public long getDesignedPosition() {
        long line = smoothedHead.currentFrame(System.nanoTime());
        if (line == -1) return -1;
        // For example, head 130 with leadFrames 25 gives 106, before clamping to the ring.
        long designed = line - leadFrames + 1L;
        long lowest = ring.lowestSequence();
        long highest = ring.highestSequence();
        // The upper clamp is applied before the lower one, so the oldest buffered sequence wins if
        // the two conflict.
        if (highest != -1 && designed > highest) designed = highest;
        if (lowest != -1 && designed < lowest) designed = lowest;
        return designed;
    }

    public void addSequence(long sequence, byte[] pcm) {
        addSequence(sequence, pcm, null);
    }

    public void addSequence(long sequence, byte[] pcm, short[] surround) {
        // The head is fed at arrival time, before the frame is buffered.
        smoothedHead.observe(sequence, System.nanoTime());
        ring.add(sequence, pcm, surround);
    }

    /* The downmix layout for the channel modes of the current streams. */
    public volatile com.callaza.soundstage.core.SurroundDownmix.Layout surroundLayout =
            com.callaza.soundstage.core.SurroundDownmix.Layout.NONE;

    public void refreshSurroundLayout() {
        java.util.EnumSet<com.callaza.soundstage.core.ChannelMode> modes =
                java.util.EnumSet.noneOf(com.callaza.soundstage.core.ChannelMode.class);
        for (StreamingSoundInstance stream : streams.values()) {
            com.callaza.soundstage.core.ChannelMode mode = stream.getChannelMode();
            if (mode != null) modes.add(mode);
        }
        surroundLayout = com.callaza.soundstage.core.SurroundDownmix.Layout.of(modes);
    }

    /* Surround leg decoders, created on first use. */
    private OpusCodec.Decoder frontDecoder;
    private OpusCodec.Decoder centreDecoder;
    private OpusCodec.Decoder rearDecoder;

    /* Decodes the three stereo legs and interleaves them into six channels;
       null if a leg fails or the legs differ in length. */
    public short[] decodeSurround(com.callaza.soundstage.network.AudioPacket.SurroundBlock block) {
        if (block == null) return null;
        // All three leg decoders are created together, so this single null check, and the one in
        // destroy, covers each of them.
        if (frontDecoder == null) {
            frontDecoder = new OpusCodec.Decoder();
            centreDecoder = new OpusCodec.Decoder();
            rearDecoder = new OpusCodec.Decoder();
        }
        byte[] fl = frontDecoder.decode(block.flFr());
        byte[] c = centreDecoder.decode(block.clfe());
        byte[] rl = rearDecoder.decode(block.slSr());
        // Each leg must decode to the same frame count, because the frames are interleaved one for
        // one.
        if (fl == null || c == null || rl == null || fl.length != c.length || fl.length != rl.length) {
            return null;
        }
        // Each stereo frame is two 16-bit samples, so 4 bytes. For example, 3840 bytes per leg
        // gives 960 frames and 5760 output shorts.
        int frames = fl.length / 4;
        java.nio.ShortBuffer flb = java.nio.ByteBuffer.wrap(fl).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        java.nio.ShortBuffer cb = java.nio.ByteBuffer.wrap(c).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        java.nio.ShortBuffer rlb = java.nio.ByteBuffer.wrap(rl).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Per frame, the order is the front pair, then the centre leg's pair, then the rear pair.
        short[] out = new short[frames * 6];
        for (int f = 0; f < frames; f++) {
            out[f * 6] = flb.get(f * 2);
            out[f * 6 + 1] = flb.get(f * 2 + 1);
            out[f * 6 + 2] = cb.get(f * 2);
            out[f * 6 + 3] = cb.get(f * 2 + 1);
            out[f * 6 + 4] = rlb.get(f * 2);
            out[f * 6 + 5] = rlb.get(f * 2 + 1);
        }
        return out;
    }

    public volatile boolean destroyed;

    public synchronized void destroy() {
        // Marked destroyed before the decoders are closed and the state is cleared.
        destroyed = true;
        decoder.close();
        if (frontDecoder != null) {
            frontDecoder.close();
            centreDecoder.close();
            rearDecoder.close();
        }
        for (StreamingSoundInstance instance : streams.values()) {
            instance.clearExcursion();
            // Stop the sound on the client thread.
            class_310.method_1551().execute(() -> class_310.method_1551().method_1483().method_4870(instance));
        }
        streams.clear();
        deviceClockObservations.clear();
        mixerObservations.clear();
        ring.clear();
        timeline.clear();
        // -1 leaves the start floor unset for any later use.
        resumeFloorSequence = -1;
        smoothedHead.reset();
        startPhaseGrid.reset();
        audibleClock.reset();
        leftLevel.clear();
        rightLevel.clear();
        tubes.reset();
    }
}
