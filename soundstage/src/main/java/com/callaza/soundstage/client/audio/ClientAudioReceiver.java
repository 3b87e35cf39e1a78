package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.ArrivalLateness;
import com.callaza.soundstage.core.AudibleClock;
import com.callaza.soundstage.core.DeviceClockTimeline;
import com.callaza.soundstage.core.HeardDelays;
import com.callaza.soundstage.core.LevelMeterModel;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.PcmRing;
import com.callaza.soundstage.core.SmoothedHead;
import com.callaza.soundstage.core.StartPhaseGrid;
import com.callaza.soundstage.core.SurroundDownmix;
import com.callaza.soundstage.core.TraceBuffer;
import com.callaza.soundstage.core.video.AudioTimeline;
import com.callaza.soundstage.network.AudioPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.slf4j.LoggerFactory;

public class ClientAudioReceiver {
    public final BlockPos receiverPos;
    public final OpusCodec.Decoder decoder;
    public final PcmRing ring = new PcmRing();
    public final Map<BlockPos, StreamingSoundInstance> streams = new ConcurrentHashMap<>();

    private final AudioTimeline timeline = new AudioTimeline();
    public AudioTimeline timeline() { return timeline; }

    // Shared animation state per speaker key; an entry is dropped once no
    // mounted stream uses its key any more.
    private final Map<SpeakerAnimation.Key, SpeakerAnimation> animations = new ConcurrentHashMap<>();
    SpeakerAnimation animationFor(SpeakerAnimation.Key key) {
        return animations.computeIfAbsent(key, k -> new SpeakerAnimation(k.acoustics()));
    }
    void releaseAnimation(SpeakerAnimation.Key key) {
        // Any mounted stream still on this key keeps the animation alive, the caller included.
        // Release only after the caller is unmounted or has moved to another key.
        for (StreamingSoundInstance other : streams.values()) if (key.equals(other.animationKey())) return;
        SpeakerAnimation dropped = animations.remove(key);
        if (dropped != null) dropped.clear();
    }

    /// A mount's latest pairing of group sample position and device clock time.
    private record DeviceClockObservation(StreamingSoundInstance stream, DeviceClockTimeline.Point point) {}

    private final Map<BlockPos, DeviceClockObservation> deviceClockObservations = new ConcurrentHashMap<>();
    static final long NO_DEVICE_CLOCK = Long.MIN_VALUE;
    static final long HEARD_FROM_DEVICE_CLOCK = Long.MIN_VALUE;

    void recordDeviceClock(StreamingSoundInstance stream, double groupSample, long deviceClockNanos) {
        BlockPos pos = stream.getPos();
        // Reports from a stream that is no longer the mounted one are ignored.
        if (streams.get(pos) == stream) {
            deviceClockObservations.put(pos,
                    new DeviceClockObservation(stream, new DeviceClockTimeline.Point(groupSample, deviceClockNanos)));
        }
    }

    void forgetDeviceClock(StreamingSoundInstance stream) {
        // A mount that replaced this stream at the same position keeps its observations. Only
        // entries still owned by this stream are removed.
        deviceClockObservations.computeIfPresent(stream.getPos(),
                (pos, observation) -> observation.stream() == stream ? null : observation);
        mixerObservations.computeIfPresent(stream.getPos(),
                (pos, observation) -> observation.stream() == stream ? null : observation);
    }

    /// Mixer telemetry for one mount: its group position, heard delays,
    /// device clock and heard times, and when it was sampled.
    private record MixerObservation(
            StreamingSoundInstance stream, double groupSample, HeardDelays heardDelays,
            long deviceClockNanos, long heardAtNanos, double handedEndSample, long sampledAtNanos) {}
    private final Map<BlockPos, MixerObservation> mixerObservations = new ConcurrentHashMap<>();
    public static final double NO_OWN_SEQUENCE = Double.NEGATIVE_INFINITY;

    void recordMixer(StreamingSoundInstance stream, double groupSample, HeardDelays heardDelays, long deviceClockNanos,
            long heardAtNanos, double handedEndSample, long sampledAtNanos) {
        BlockPos pos = stream.getPos();
        if (streams.get(pos) == stream) {
            mixerObservations.put(pos, new MixerObservation(stream, groupSample, heardDelays, deviceClockNanos,
                    heardAtNanos, handedEndSample, sampledAtNanos));
        }
    }

    /// The stream's own sequence for a group sequence, from its fresh heard
    /// delays; negative infinity when there is no fresh observation.
    double ownSequenceAt(StreamingSoundInstance stream, double groupSequence) {
        MixerObservation observation = mixerObservations.get(stream.getPos());
        if (observation != null && observation.stream() == stream && observation.heardDelays() != null
                && System.nanoTime() - observation.sampledAtNanos() <= MIXER_FRESH_NANOS) {
            // Sequences are 20 ms frames of 960 samples at 48 kHz, so group sequence 10 is looked
            // up at sample 9600. The delay comes back in frames and is subtracted directly.
            double delay = observation.heardDelays().delayAt(groupSequence * 960.0);
            // Negative infinity from the delays means "no answer" and is passed on unchanged. NaN
            // is passed on as NaN, so callers can tell the two apart.
            if (delay == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;
            return Double.isNaN(delay) ? Double.NaN : groupSequence - delay;
        }
        return Double.NEGATIVE_INFINITY;
    }

    boolean hasDeviceClockReference() {
        for (Map.Entry<BlockPos, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            // Entries left by a stream that was since replaced do not count as a reference.
            if (streams.get(entry.getKey()) == observation.stream()) return true;
        }
        return false;
    }

    /// The median group sample at a device clock time, over every mounted
    /// speaker except the one joining.
    OptionalDouble groupSampleAt(long deviceClockNanos, BlockPos joiningSpeaker) {
        ArrayList<DeviceClockTimeline.Point> points = new ArrayList<>();
        for (Map.Entry<BlockPos, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            // The joining speaker is left out so its own report cannot anchor it.
            if (entry.getKey().equals(joiningSpeaker)) continue;
            DeviceClockObservation observation = entry.getValue();
            if (streams.get(entry.getKey()) == observation.stream()) points.add(observation.point());
        }
        // Only reports within the freshness window take part in the median.
        return DeviceClockTimeline.medianAt(points, deviceClockNanos, 48000, MIXER_FRESH_NANOS);
    }

    /// Spread between undelayed speakers at the newest device clock report,
    /// in frames; -1 when it cannot be measured.
    public double audibleSpreadFrames() {
        long newest = Long.MIN_VALUE;
        for (Map.Entry<BlockPos, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            // Speakers with a nonzero delay lag on purpose, so only undelayed ones are compared.
            if (streams.get(entry.getKey()) != observation.stream() || observation.stream().getDelayFrames() != 0) continue;
            newest = Math.max(newest, observation.point().deviceClockNanos());
        }
        return newest == Long.MIN_VALUE ? -1.0 : audibleSpreadFrames(newest);
    }

    public double audibleSpreadFrames(long deviceClockNanos) {
        double lowest = Double.MAX_VALUE;
        double highest = -Double.MAX_VALUE;
        int seen = 0;
        for (Map.Entry<BlockPos, DeviceClockObservation> entry : deviceClockObservations.entrySet()) {
            DeviceClockObservation observation = entry.getValue();
            if (streams.get(entry.getKey()) != observation.stream() || observation.stream().getDelayFrames() != 0) continue;
            long age = deviceClockNanos - observation.point().deviceClockNanos();
            // Reports stamped after the requested time (negative age) are skipped, as are reports
            // older than the freshness window.
            if (age >= 0 && age <= MIXER_FRESH_NANOS) {
                // Advance each report to the requested time at 48 kHz.
                double at = observation.point().groupSample() + age * 4.8e-05;
                lowest = Math.min(lowest, at);
                highest = Math.max(highest, at);
                seen++;
            }
        }
        // At least two speakers are needed for a spread. The sample difference is turned into
        // frames, so 480 samples of spread reads as 0.5 frames.
        return seen < 2 ? -1.0 : (highest - lowest) / 960.0;
    }

    /// Mixer observations older than this are ignored.
    private static final long MIXER_FRESH_NANOS = 250_000_000L;

    private final AudibleClock audibleClock = new AudibleClock();
    private final AudibleClock.Positions heardPositions = new AudibleClock.Positions();
    /// `-Dsoundstage.synctrace=true` logs, at most every two seconds, what the
    /// audible pointer read and which evidence it read it from.
    private static final boolean CLOCK_TRACE = Boolean.getBoolean("soundstage.synctrace");
    private static final long CLOCK_TRACE_INTERVAL_NANOS = 2_000_000_000L;
    private long lastClockTraceNanos;

    /// Level traces, one reading per delivered block.
    private final TraceBuffer leftLevel = new TraceBuffer(150);
    private final TraceBuffer rightLevel = new TraceBuffer(150);
    private final LevelMeterModel leftMeter = new LevelMeterModel(48_000f);
    private final LevelMeterModel rightMeter = new LevelMeterModel(48_000f);
    private final com.callaza.soundstage.core.AudioDSP leftFlat =
            new com.callaza.soundstage.core.AudioDSP(
                    com.callaza.soundstage.core.AudioDSP.FilterType.NONE,
                    48_000f, 1_000f, 0.707f);
    private final com.callaza.soundstage.core.AudioDSP rightFlat =
            new com.callaza.soundstage.core.AudioDSP(
                    com.callaza.soundstage.core.AudioDSP.FilterType.NONE,
                    48_000f, 1_000f, 0.707f);

    /// Tube heat model, advanced once per delivered frame.
    private final com.callaza.soundstage.core.TubeThermalModel tubes =
            new com.callaza.soundstage.core.TubeThermalModel();
    /**
     * One frame is 20 ms, matching the 960-sample frame used elsewhere.
     */
    private static final float FRAME_SECONDS = 0.02F;

    public void traceOutput(long sequence, byte[] stereoPcm, int speakerCount) {
        float[] left = leftMeter.trace(
                com.callaza.soundstage.core.SpeakerOutput.render(
                        stereoPcm, com.callaza.soundstage.core.ChannelMode.LEFT, leftFlat).asShortBuffer());
        float[] right = rightMeter.trace(
                com.callaza.soundstage.core.SpeakerOutput.render(
                        stereoPcm, com.callaza.soundstage.core.ChannelMode.RIGHT, rightFlat).asShortBuffer());
        leftLevel.record(sequence, left);
        rightLevel.record(sequence, right);
        var drive = com.callaza.soundstage.core.TubeThermalModel.drive(
                mean(left), mean(right), speakerCount);
        // Called once per traced block, so the heat model advances 20 ms per delivered frame.
        tubes.advance(drive, FRAME_SECONDS);
    }

    private static float mean(float[] trace) {
        // An empty trace gives 0 instead of the NaN a zero division would yield.
        if (trace.length == 0) return 0f;
        float total = 0f;
        for (float value : trace) total += value;
        return total / trace.length;
    }

    public float tubeGlow() { return tubes.glow(); }

    public float tubeRedness() { return tubes.redness(); }

    public String meterTraceState() {
        return leftLevel.size() + " frames, sequences "
                + leftLevel.lowestSequence() + ".." + leftLevel.highestSequence();
    }

    /// The published traces sampled at a sequence-space position.
    public float sampleLeftLevel(double sequence) { return leftLevel.sample(sequence); }
    public float sampleRightLevel(double sequence) { return rightLevel.sample(sequence); }
    /// Each speaker's declared acoustics.
    public final Map<BlockPos, com.callaza.soundstage.core.SpeakerAcoustics> declaredAcoustics = new ConcurrentHashMap<>();
    /// Each speaker's declared volume.
    public final Map<BlockPos, Integer> declaredVolumes = new ConcurrentHashMap<>();

    /// Counts of frames mixed without a resolved filter, or with the wrong one.
    private final java.util.concurrent.atomic.AtomicInteger unfilteredFrames = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger wrongFilterFrames = new java.util.concurrent.atomic.AtomicInteger();
    void recordFilterFrame(boolean unfiltered, boolean wrongFilter) {
        if (unfiltered) unfilteredFrames.incrementAndGet();
        if (wrongFilter) wrongFilterFrames.incrementAndGet();
    }
    void recordWrongFilterFrames(int count) { if (count > 0) wrongFilterFrames.addAndGet(count); }
    public int getUnfilteredFrames() { return unfilteredFrames.get(); }
    public int getWrongFilterFrames() { return wrongFilterFrames.get(); }

    public ClientAudioReceiver(BlockPos pos, OpusCodec.Decoder decoder) {
        this.receiverPos = pos;
        this.decoder = decoder;
    }

    public long getLowestSequence() {
        return ring.lowestSequence();
    }

    /// The highest read position over the mounted streams, each including its
    /// realised delay; falls back to the current playhead.
    public long getReferencePlayhead() {
        long max = -1;
        for (StreamingSoundInstance stream : streams.values()) {
            if (stream.getJitterStream() != null) {
                long own = stream.getJitterStream().getNextSequenceToRead();
                // -1 means this stream has not started reading and contributes nothing.
                if (own == -1) continue;
                // Adding the realised delay puts delayed speakers on the same footing as undelayed
                // ones.
                long logical = own + stream.getJitterStream().getRealisedDelayFrames();
                if (logical > max) max = logical;
            }
        }
        if (max != -1) return max;
        return getCurrentPlayhead();
    }

    public long getCurrentPlayhead() {
        long max = -1;
        for (StreamingSoundInstance stream : streams.values()) {
            if (stream.getJitterStream() != null) {
                long sHead = stream.getJitterStream().getNextSequenceToRead();
                if (sHead > max) max = sHead;
            }
        }
        if (max != -1) return max;

        // No stream is reading yet: sit leadFrames behind the newest arrival,
        // never below the ring's left edge or the resume floor.
        long head = getLowestSequence();
        if (head == -1) return -1;
        long highest = ring.highestSequence();
        if (highest == -1) return head;
        // With highest 100 and leadFrames 25 this gives 76, leaving the 25 frames 76..100 ahead of
        // the head.
        return Math.max(Math.max(head, resumeFloorSequence), highest - leadFrames + 1);
    }

    /// The group anchor a fetch starts from: the designed line snapped to the
    /// start phase grid, capped at the newest arrival and floored at the
    /// lowest sequence and the resume floor.
    private long groupStartSequence(long lowest) {
        long highest = ring.highestSequence();
        if (highest == -1) return lowest;
        // NaN here means the smoothed head has no line yet, which selects the fallback below.
        double designedExact = smoothedHead.currentFrameExact(System.nanoTime()) - leadFrames + 1.0;
        long floor = Math.max(lowest, resumeFloorSequence);
        if (!Double.isNaN(designedExact)) {
            long anchor = startPhaseGrid.anchorFor(designedExact);
            // The grid snap may round past the newest arrival, which the ring does not hold yet.
            if (anchor > highest) anchor = highest;
            return Math.max(floor, anchor);
        }
        // This fallback uses the same lead rule as the playhead when no stream is reading.
        return Math.max(floor, highest - leadFrames + 1);
    }

    /// What our mixer last asked for, and when this receiver last decoded a
    /// packet.
    public volatile Set<BlockPos> lastDispatchTargets = Set.of();
    public volatile long lastPacketNanos = 0;
    public volatile int leadFrames = 25; // frames the window aims to hold ahead of the head
    public volatile int latenessFrames;

    public final ArrivalLateness arrivalLateness = new ArrivalLateness();

    /// The lowest sequence playback may resume from; -1 while unset.
    public volatile long resumeFloorSequence = -1;

    public volatile long lastEdgeStarvedNanos;
    /// Onset of the current edge-starvation streak.
    public volatile long edgeStarvedSinceNanos;

    /// A gap of more than 200 ms since the last starvation starts a new streak.
    public void recordEdgeStarvation(long nanos) {
        // The streak onset moves only when the previous sighting is over 200 ms old. Sightings
        // closer together extend the current streak.
        if (nanos - lastEdgeStarvedNanos > 200_000_000L) edgeStarvedSinceNanos = nanos;
        lastEdgeStarvedNanos = nanos;
    }

    /// How long the current edge-starvation streak has run, in ms; 0 when no
    /// streak is live (last sighting over 200 ms ago).
    public long edgeStarvedMillis(long nanos) {
        if (lastEdgeStarvedNanos == 0 || nanos - lastEdgeStarvedNanos > 200_000_000L) return 0;
        // The duration runs to the last sighting, not to the time passed in.
        return (lastEdgeStarvedNanos - edgeStarvedSinceNanos) / 1_000_000;
    }

    private final StartPhaseGrid startPhaseGrid = new StartPhaseGrid();

    /// Render frame counter, advanced by endRenderFrame.
    private static long renderFrame;

    /// A fresh group start, or -1 while the ring is empty.
    public long getGroupStartSequence() {
        long lowest = getLowestSequence();
        if (lowest == -1) return -1;
        return groupStartSequence(lowest);
    }

    /// The sequence position audible right now, from the pump's read position,
    /// the fresh mixer observations and the device output latency.
    public double getAudibleSequence() {
        long now = System.nanoTime();
        long pumped = getReferencePlayhead();
        // The pump position is a fill reading once any stream has started reading.
        boolean pumpIsFill = false;
        for (StreamingSoundInstance stream : streams.values()) {
            JitterAudioStream jitter = stream.getJitterStream();
            if (jitter == null || jitter.getNextSequenceToRead() == -1) continue;
            pumpIsFill = true;
            break;
        }
        DeviceClockSampler.DeviceTime device = DeviceClockSampler.current();
        heardPositions.clear();
        for (java.util.Map.Entry<BlockPos, MixerObservation> entry : mixerObservations.entrySet()) {
            MixerObservation o = entry.getValue();
            if (streams.get(entry.getKey()) != o.stream()) continue;
            if ((now - o.sampledAtNanos()) > MIXER_FRESH_NANOS) continue;
            long heardAt;
            // Long.MIN_VALUE marks an observation without a device clock stamp. Its heard time is
            // then used directly.
            if (o.deviceClockNanos() != Long.MIN_VALUE) {
                // Device clock stamps need the device's offset to be mapped back.
                if (device == null) continue;
                heardAt = o.deviceClockNanos() - device.heardOffsetNanos();
            } else {
                heardAt = o.heardAtNanos();
            }
            heardPositions.add(o.groupSample(), heardAt, o.handedEndSample(), now);
        }
        // Device output latency in 20 ms frames.
        double latencyFrames = device == null ? 0.0 : device.latencyNanos() / 20_000_000.0;
        double counted = audibleClock.sample(now, new AudibleClock.Reading(pumped, pumpIsFill,
                heardPositions.medianSequence(), heardPositions.capSequence(), latencyFrames));
        if (CLOCK_TRACE) {
            if (now - lastClockTraceNanos > CLOCK_TRACE_INTERVAL_NANOS && pumped != -1) {
                lastClockTraceNanos = now;
                // This value is used only in the trace line.
                double pumpHeld = pumped - 8.0;
                LoggerFactory.getLogger("Soundstage").info(
                        "SOUNDSTAGE-CLOCK: receiver={} source={} speakers={} audible={} fillMinus8={} ({} frames ahead) fillLead={} deviceLatencyMs={}",
                        receiverPos.toShortString(),
                        audibleClock.source(),
                        heardPositions.count(),
                        String.format(Locale.ROOT, "%.2f", counted),
                        String.format(Locale.ROOT, "%.2f", pumpHeld),
                        counted < 0 ? "n/a" : String.format(Locale.ROOT, "%+.2f", pumpHeld - counted),
                        String.format(Locale.ROOT, "%.2f", audibleClock.fillLeadFrames()),
                        device == null ? "n/a" : String.format(Locale.ROOT, "%.2f", device.latencyNanos() / 1_000_000.0));
            }
        }
        return counted;
    }

    /// Solved once per render frame and reused, so every consumer in the same
    /// frame reads the same position.
    private long sampledFrame = -1;
    private double sampledAudible;
    public double audibleSequenceThisFrame() {
        long current = renderFrame;
        // The position is solved only on the first call in each render frame. Later calls in that
        // frame get the cached value even if time has moved on.
        if (sampledFrame != current) {
            sampledFrame = current;
            sampledAudible = getAudibleSequence();
        }
        return sampledAudible;
    }
    public static void endRenderFrame() { renderFrame++; }
    public static long renderFrame() { return renderFrame; }
    public final SmoothedHead smoothedHead = new SmoothedHead();

    public long getDesignedPosition() {
        // the smoothed head minus the lead; -1 while the head has no line
        long line = smoothedHead.currentFrame(System.nanoTime());
        if (line == -1) return -1;
        // A line of 100 with leadFrames 25 gives 76.
        long designed = line - leadFrames + 1;
        // clamped to what the ring holds
        long lowest = ring.lowestSequence();
        long highest = ring.highestSequence();
        // The upper clamp runs first, then the lower one, so the ring's lowest sequence wins
        // whenever the two conflict.
        if (highest != -1 && designed > highest) designed = highest;
        if (lowest != -1 && designed < lowest) designed = lowest;
        return designed;
    }

    /// Stereo-only convenience; surround decodes go through the overload.
    public void addSequence(long sequence, byte[] stereoPcm) {
        addSequence(sequence, stereoPcm, null);
    }

    public void addSequence(long sequence, byte[] stereoPcm, short[] surroundPcm) {
        // The head is stamped with the receive time before the block enters the ring.
        smoothedHead.observe(sequence, System.nanoTime());
        ring.add(sequence, stereoPcm, surroundPcm);
    }

    // === 5.1 decode =========================================================

    /// The current mix layout, derived from the mounted streams' channel modes.
    public volatile SurroundDownmix.Layout surroundLayout = SurroundDownmix.Layout.NONE;

    /// Rebuild the mix layout from the live mounts.
    public void refreshSurroundLayout() {
        EnumSet<com.callaza.soundstage.core.ChannelMode> modes =
                EnumSet.noneOf(com.callaza.soundstage.core.ChannelMode.class);
        for (StreamingSoundInstance stream : streams.values()) {
            com.callaza.soundstage.core.ChannelMode mode = stream.getChannelMode();
            if (mode != null) modes.add(mode);
        }
        // Streams with no channel mode do not contribute to the layout.
        surroundLayout = SurroundDownmix.Layout.of(modes);
    }

    /// One stereo decoder per channel pair, created on the first surround block.
    private OpusCodec.Decoder frontDecoder, centreDecoder, rearDecoder;
    public volatile boolean destroyed;

    /// Decode the six channels; null when the block is absent, any pair failed
    /// to decode or the pairs differ in length. Frames are interleaved
    /// FL FR C LFE SL SR.
    public short[] decodeSurround(AudioPacket.SurroundBlock block) {
        if (block == null) return null;
        // All three decoders are created together, so testing frontDecoder alone covers all of
        // them. destroy relies on the same check.
        if (frontDecoder == null) {
            frontDecoder = new OpusCodec.Decoder();
            centreDecoder = new OpusCodec.Decoder();
            rearDecoder = new OpusCodec.Decoder();
        }
        // Each pair keeps its own Opus decoder because decoder state carries across packets of the
        // same stream.
        byte[] front = frontDecoder.decode(block.flFr());
        byte[] centre = centreDecoder.decode(block.clfe());
        byte[] rear = rearDecoder.decode(block.slSr());
        // Equal lengths are required so the interleave below never reads past a shorter pair.
        if (front == null || centre == null || rear == null
                || front.length != centre.length || front.length != rear.length) return null;
        // Each pair frame is 2 channels of 2-byte samples. 3840 bytes give 960 frames and a
        // 5760-short result.
        int samples = front.length / 4;
        java.nio.ShortBuffer f = java.nio.ByteBuffer.wrap(front).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        java.nio.ShortBuffer c = java.nio.ByteBuffer.wrap(centre).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        java.nio.ShortBuffer r = java.nio.ByteBuffer.wrap(rear).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] six = new short[samples * 6];
        for (int s = 0; s < samples; s++) {
            // Frame s takes left and right from each pair in turn: front into slots 0-1, centre
            // and LFE into 2-3, rear into 4-5.
            six[s * 6] = f.get(s * 2);
            six[s * 6 + 1] = f.get(s * 2 + 1);
            six[s * 6 + 2] = c.get(s * 2);
            six[s * 6 + 3] = c.get(s * 2 + 1);
            six[s * 6 + 4] = r.get(s * 2);
            six[s * 6 + 5] = r.get(s * 2 + 1);
        }
        return six;
    }

    public synchronized void destroy() {
        // The flag is raised before any decoder is closed.
        destroyed = true;
        decoder.close();
        if (frontDecoder != null) {
            frontDecoder.close();
            centreDecoder.close();
            rearDecoder.close();
        }
        for (StreamingSoundInstance stream : streams.values()) {
            stream.clearExcursion();
            // Stopping is posted to the client thread, while the map below is cleared right away
            // on this thread.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().getSoundManager().stop(stream));
        }
        streams.clear();
        deviceClockObservations.clear();
        mixerObservations.clear();
        ring.clear();
        timeline.clear();
        // -1 is the unset floor, so a later start is not held above old sequences.
        resumeFloorSequence = -1;
        smoothedHead.reset();
        startPhaseGrid.reset();
        audibleClock.reset();
        leftLevel.clear();
        rightLevel.clear();
        tubes.reset();
    }

}
