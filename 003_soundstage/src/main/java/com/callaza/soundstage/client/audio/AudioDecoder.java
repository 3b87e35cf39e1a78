package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.SpeakerDispatch;
import com.callaza.soundstage.core.SpeakerHost;
import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.SpeakerOutput;
import com.callaza.soundstage.core.SpeakerPriority;
import com.callaza.soundstage.network.AudioPacket;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

public class AudioDecoder {

    /**
     * A dispatch that restarted every held speaker so the group starts fresh.
     *
     * @param arrivalGapMillis wall-clock gap between this packet and the previous one
     * @param starvedMillis how long the receiver's edge had been starved
     * @param leadBefore the lead in frames before the restart
     * @param leadAfter the lateness-derived lead the next group starts with
     * @param producerGap the packet was marked as resuming after a gap
     */
    public record GroupRestart(long arrivalGapMillis, long starvedMillis, int leadBefore, int leadAfter, boolean producerGap) {}


    /** Count of whole-group restarts. Diagnostic. */
    public static final AtomicLong GROUP_RESTARTS = new AtomicLong();

    /** Details of the most recent group restart. Diagnostic. */
    public static volatile GroupRestart lastGroupRestart;

    /** Count of sequence renumberings (packets with sequence zero). Diagnostic. */
    public static final AtomicLong RENUMBERS = new AtomicLong();
    private static final long MIN_STARVED_MILLIS = 60L;
    private static final int MIN_LEAD_GROWTH_FRAMES = 5;
    private static final long REBUILD_STARVED_MILLIS = 1000L;
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    private static final Map<class_2338, ClientAudioReceiver> receivers = new ConcurrentHashMap<>();
    private static volatile Listener listener;

    private record Listener(double x, double y, double z) {}

    public static void tick(class_310 minecraft) {
        var player = minecraft.field_1724;
        Listener now = (minecraft.field_1687 != null
                && player != null
                && minecraft.method_1562() != null)
                ? new Listener(player.method_23317(), player.method_23318(), player.method_23321()) : null;

        // Receivers are torn down only on the transition to no listener; the listener is cleared
        // either way.
        if (now == null && !receivers.isEmpty()) clear();
        listener = now;
    }

    public static void clear() {
        listener = null;
        // Removing while iterating is allowed because ConcurrentHashMap iterators are weakly
        // consistent and never throw ConcurrentModificationException.
        for (var pos : receivers.keySet()) removeReceiver(pos);
    }

    public static ClientAudioReceiver getReceiver(class_2338 pos) {
        return receivers.get(pos);
    }

    public static int receiverCount() {
        return receivers.size();
    }

    public static void removeReceiver(class_2338 pos) {
        var receiver = receivers.remove(pos);
        if (receiver != null) receiver.destroy();
    }

    public static void removeSpeaker(class_2338 pos) {
        for (var receiver : receivers.values()) {
            synchronized (receiver) {
                var stream = receiver.streams.remove(pos);
                if (stream == null) continue;

                receiver.forgetDeviceClock(stream);
                stream.clearExcursion();
                class_310.method_1551().execute(() -> class_310.method_1551().method_1483().method_4870(stream));

                if (receiver.streams.isEmpty()) {
                    // The last stream of a receiver takes the receiver with it.
                    receivers.remove(receiver.receiverPos);
                    receiver.destroy();
                }
            }
        }
    }

    private static final AtomicBoolean THREAD_REPORTED = new AtomicBoolean();

    /**
     * One-shot: we report the platform is audio-less only once.
     */
    private static final AtomicBoolean UNAVAILABLE_REPORTED = new AtomicBoolean();

    /**
     * Packets discarded because the Opus native could not load.
     */
    private static final AtomicLong DROPPED_WITHOUT_CODEC = new AtomicLong();

    public static long droppedWithoutCodec() {
        return DROPPED_WITHOUT_CODEC.get();
    }

    /**
     * Tell the player once that this system cannot play audio.
     * <p>
     * Every later packet just takes the cheap counting path; the logger and the
     * client thread each see one message.
     */
    private static void reportAudioUnavailable() {
        // compareAndSet lets exactly one thread report, even under concurrent packets.
        if (!UNAVAILABLE_REPORTED.compareAndSet(false, true)) return;

        LoggerFactory.getLogger("Soundstage").error(
                "Soundstage cannot play audio on this system: the Opus native library did not load for this platform, so incoming audio is being dropped.",
                OpusCodec.unavailableCause());

        // The chat message is sent on the client thread; with no player it is skipped.
        class_310.method_1551().execute(() -> {
            var player = class_310.method_1551().field_1724;
            if (player == null) return;

            var message = class_2561.method_43471("chat.soundstage.audio_unavailable")
                    .method_27692(class_124.field_1061);
            player.method_7353(message, false);
        });
    }

    public static void handlePacket(AudioPacket packet) {
        // No codec, no audio: count the dropped packet and report it once.
        if (!OpusCodec.available()) {
            DROPPED_WITHOUT_CODEC.incrementAndGet();
            reportAudioUnavailable();
            return;
        }

        Listener here = listener;
        // Without a listener the packet is dropped before any receiver is created.
        if (here == null) return;

        // getAndSet logs the handling thread only for the first packet that gets this far.
        if (!THREAD_REPORTED.getAndSet(true)) {
            LoggerFactory.getLogger("Soundstage").info("Soundstage: audio packets are handled on {}{}",
                    Thread.currentThread().getName(),
                    class_310.method_1551().method_18854() ? " (the main thread)" : " (not the main thread)");
        }

        var receiver = receivers.computeIfAbsent(packet.receiverPos, pos -> new ClientAudioReceiver(pos, new OpusCodec.Decoder()));
        synchronized (receiver) {
            // A receiver destroyed since the lookup must stay dead: decode nothing
            // and start no streams from it.
            if (receiver.destroyed) return;

            // Re-check the listener under the receiver lock so a leave that landed
            // after the first null-check can't leave this receiver stranded in the map.
            if (listener == null) {
                // Two-argument remove, so a newer receiver created at the same position by another
                // thread is not evicted.
                receivers.remove(receiver.receiverPos, receiver);
                receiver.destroy();
                return;
            }

            for (int i = 0; i < packet.speakers.size(); i++) {
                // The acoustics and volume lists may be shorter than the speaker list. Missing
                // acoustics keep the previously declared value, and a missing volume defaults to
                // 100.
                var a = i < packet.acoustics.size() ? packet.acoustics.get(i) : null;
                var speaker = packet.speakers.get(i);

                if (a != null) receiver.declaredAcoustics.put(speaker, a);

                int volume = i < packet.volumes.size() ? packet.volumes.get(i) : 100;
                // Clamped to 0..100; for example, 150 becomes 100 and -5 becomes 0.
                receiver.declaredVolumes.put(speaker, Math.max(0, Math.min(100, volume)));
            }

            long nowNanos = System.nanoTime();

            // A renumbered sequence or a resume after a gap starts the arrival
            // lateness model afresh.
            if (packet.sequenceNumber == 0L || packet.resumedAfterGap) {
                // Rebasing before observe, so the first packet of the new numbering is not
                // measured against the old one.
                receiver.arrivalLateness.rebase();
            }

            receiver.arrivalLateness.observe(packet.sequenceNumber, nowNanos);

            int recommendedLead = receiver.arrivalLateness.leadFrames(nowNanos, 25);
            // With the "lead-fixed" fault on, the lead is pinned at 25 frames regardless of
            // lateness.
            if (RigStaging.fault("lead-fixed")) recommendedLead = 25;
            // 20 ms per frame
            receiver.latenessFrames = (int) (receiver.arrivalLateness.peakLatenessNanos(nowNanos) / 20_000_000L);

            if (packet.sequenceNumber == 0L) {
                RENUMBERS.incrementAndGet();

                // Sequence zero starts a new numbering: drop the buffered frames, the
                // timeline and the resume floor, and restart every held stream.
                receiver.ring.clear();
                receiver.timeline().clear();
                receiver.resumeFloorSequence = -1L;

                for (var held : receiver.streams.values()) held.setNeedsRestart(true);
            }

            // Recorded before decoding, so a frame that fails to decode still has a timeline
            // entry.
            receiver.timeline().record(packet.sequenceNumber, packet.timecodeMillis);

            byte[] rawPcm = receiver.decoder.decode(packet.opusData);
            // A failed decode skips buffering and dispatch for this packet entirely.
            if (rawPcm != null) {
                receiver.addSequence(packet.sequenceNumber, rawPcm, receiver.decodeSurround(packet.surround));
                receiver.refreshSurroundLayout();
                receiver.traceOutput(packet.sequenceNumber, rawPcm, packet.speakers.size());

                List<class_2338> playAt = packet.speakers;
                // Nearest-first ordering uses the listener snapshot taken before the lock.
                if (playAt.size() > 1) {
                    List<SpeakerId> ids = new ArrayList<>(playAt.size());
                    for (class_2338 sp : playAt) ids.add(new SpeakerId(sp.method_10263(), sp.method_10264(), sp.method_10260()));
                    List<SpeakerId> ordered = SpeakerPriority.nearestFirst(ids, here.x(), here.y(), here.z());
                    List<class_2338> sorted = new ArrayList<>(ordered.size());
                    for (SpeakerId id : ordered) sorted.add(new class_2338(id.x(), id.y(), id.z()));
                    playAt = sorted;
                }

                // Same ordering as SpeakerIds, the key SpeakerHost works with.
                List<SpeakerId> ordered = new ArrayList<>(playAt.size());
                // Built from playAt, so it follows the nearest-first order when sorting happened.
                for (class_2338 sp : playAt) ordered.add(new SpeakerId(sp.method_10263(), sp.method_10264(), sp.method_10260()));

                long previousPacketNanos = receiver.lastPacketNanos;
                // The first packet on a receiver has no predecessor, so its gap counts as zero and
                // cannot trigger a restart by itself.
                long sinceLast = previousPacketNanos == 0 ? 0 : nowNanos - previousPacketNanos;
                receiver.lastPacketNanos = nowNanos;

                // Arrival gap that the buffered lead can cover, at 20 ms per frame. For example, a
                // lead of 25 frames gives 500,000,000 ns, so packets arriving more than 500 ms
                // apart restart the group.
                long starvedNanos = receiver.leadFrames * 20_000_000L;

                // The whole group restarts when the producer resumed after a gap, when
                // the arrival gap exceeded the buffered lead, when the edge starved long
                // enough that the recommended lead has grown, or when it starved for a
                // second or more.
                long starvedMillis = receiver.edgeStarvedMillis(nowNanos);
                // Starvation alone is not enough; the model must also want a clearly longer lead.
                // For example, with a lead of 25, at least 60 ms starved and a recommended lead of
                // 30 or more.
                boolean leadTooShort = starvedMillis >= MIN_STARVED_MILLIS
                        && recommendedLead >= receiver.leadFrames + MIN_LEAD_GROWTH_FRAMES;
                boolean nearEndOfStream = starvedMillis >= REBUILD_STARVED_MILLIS;
                if ( (packet.resumedAfterGap
                        || sinceLast > starvedNanos || leadTooShort || nearEndOfStream)
                        && !receiver.streams.isEmpty()) {
                    // The resume floor is the furthest sequence any held stream had
                    // read, so the restarted group does not replay what was played.
                    long played = -1L;
                    for (var held : receiver.streams.values()) {
                        held.setNeedsRestart(true);
                        // Streams without a jitter stream add nothing; if none has one, played
                        // stays -1 and the floor is not moved.
                        if (held.getJitterStream() != null) {
                            played = Math.max(played, held.getJitterStream().getNextSequenceToRead());
                        }
                    }
                    // The floor only moves forward, and at most leadFrames past the
                    // newest frame in the ring.
                    if (packet.sequenceNumber != 0L
                            && played > receiver.resumeFloorSequence
                            && played <= receiver.ring.highestSequence() + receiver.leadFrames
                            && !RigStaging.fault("resume-floor-ignored")) {
                        receiver.resumeFloorSequence = played;
                    }
                    lastGroupRestart = new GroupRestart(sinceLast / 1_000_000L, starvedMillis,
                            receiver.leadFrames, recommendedLead, packet.resumedAfterGap);
                    GROUP_RESTARTS.incrementAndGet();
                }

                // A group starting fresh takes the lateness-derived lead.
                boolean wholeGroupStarting = receiver.streams.isEmpty()
                        || receiver.streams.values().stream().allMatch(StreamingSoundInstance::isNeedsRestart);
                if (wholeGroupStarting) {
                    receiver.leadFrames = recommendedLead;

                    // The group waits until enough frames are buffered for this lead,
                    // counted from the resume floor when it lies within the ring,
                    // otherwise over the whole ring.
                    long lowest = receiver.ring.lowestSequence();
                    long floor = receiver.resumeFloorSequence;
                    // Frames buffered from the resume floor to the newest frame. For example,
                    // floor 100 and highest 120 give 21. A floor below the ring's lowest sequence
                    // counts the whole ring instead.
                    long ready = floor >= lowest
                            ? receiver.ring.highestSequence() - floor + 1L
                            : receiver.ring.size();
                    if (ready < receiver.leadFrames) {
                        // Not enough buffered yet: with a resume floor set, release the
                        // held streams so the group opens again once the lead is there.
                        if (!receiver.streams.isEmpty() && floor != -1L) {
                            // This host is only used to release streams, so its anchor and
                            // alignment are never read.
                            var stopping = new MinecraftSpeakerHost(receiver, packet.receiverPos, -1L, false);
                            // Iterates over a copy because release removes entries from the map
                            // being walked.
                            for (var held : new ArrayList<>(receiver.streams.keySet())) stopping.release(new SpeakerId(held.method_10263(), held.method_10264(), held.method_10260()));
                        }
                        // The frame is already in the ring, so returning here only postpones
                        // dispatch. The dispatch targets are left unchanged until the lead is
                        // reached.
                        return;
                    }
                }

                // Compared as a set, so only membership matters, not order.
                Set<class_2338> targetSet = new HashSet<>(playAt);

                // A speaker joining a playing group restarts the whole group, unless the
                // device clock lets the joiner align with the streams already playing.
                boolean deviceClockJoin = JitterAudioStream.canAlignJoin(receiver);
                if (!receiver.streams.isEmpty()) {
                    boolean joining = false;
                    for (class_2338 target : targetSet) {
                        // Only speakers new to the target set count as joining; speakers that left
                        // do not.
                        if (!receiver.lastDispatchTargets.contains(target)) {
                            joining = true;
                            break;
                        }
                    }
                    if (joining && !deviceClockJoin) {
                        for (var held : receiver.streams.values()) held.setNeedsRestart(true);
                        // Counted as a restart, but lastGroupRestart is not updated for this case.
                        GROUP_RESTARTS.incrementAndGet();
                    }
                }
                receiver.lastDispatchTargets = targetSet;

                // False for an empty group, so a first dispatch is not treated as a whole-group
                // restart.
                boolean restartingWholeGroup = !receiver.streams.isEmpty() && receiver.streams.values().stream().allMatch(StreamingSoundInstance::isNeedsRestart);
                long dispatchAnchor = receiver.getGroupStartSequence();

                // New streams align to the playing group only when the device clock allows
                // it and the group is not restarting as a whole.
                class_2338 receiverPos = packet.receiverPos;
                boolean alignJoin = deviceClockJoin && !restartingWholeGroup;
                var host = new MinecraftSpeakerHost(receiver, receiverPos, dispatchAnchor, alignJoin);
                SpeakerDispatch.reconcile(host, ordered, rawPcm, packet.sequenceNumber);
                // Every stream this dispatch opened has joined the group start; seal it.
                host.groupStart().seal();
            }
        }
    }

    /**
     * Client speaker host: held streams live in {@link ClientAudioReceiver#streams} (speaker position -> stream).
     */
    private record MinecraftSpeakerHost(ClientAudioReceiver receiver, class_2338 receiverPos, long dispatchAnchor,
            boolean alignIndividualStarts, GroupStartClock groupStart) implements SpeakerHost {
        MinecraftSpeakerHost(ClientAudioReceiver receiver, class_2338 receiverPos, long dispatchAnchor, boolean alignIndividualStarts) {
            // Each host gets its own group start, so only streams begun in the same dispatch share
            // one.
            this(receiver, receiverPos, dispatchAnchor, alignIndividualStarts, new GroupStartClock());
        }

        private static class_2338 toPos(SpeakerId id) { return new class_2338(id.x(), id.y(), id.z()); }

        @Override
        public Set<SpeakerId> heldSpeakers() {
            // Preserves the map's iteration order for the dispatcher.
            Set<SpeakerId> out = new LinkedHashSet<>();
            for (class_2338 pos : receiver.streams.keySet()) {
                out.add(new SpeakerId(pos.method_10263(), pos.method_10264(), pos.method_10260()));
            }
            return out;
        }

        @Override
        public boolean needsRestart(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            return stream != null && stream.isNeedsRestart();
        }

        @Override
        public boolean hasLostItsChannel(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            if (stream == null) return false;
            // A stream still waiting to start has not lost its channel; one that is
            // neither pending nor open has.
            return !stream.isPendingStart() && !stream.isChannelOpen();
        }

        @Override
        public boolean hasChannel(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            return stream != null && stream.getJitterStream() != null;
        }

        @Override
        public void release(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.remove(toPos(speaker));
            if (stream == null) return;
            receiver.forgetDeviceClock(stream);
            stream.clearExcursion();
            class_310.method_1551().execute(() -> class_310.method_1551().method_1483().method_4870(stream));
        }

        @Override
        public void begin(SpeakerId speaker) {
            class_2338 pos = toPos(speaker);
            // A speaker without declared acoustics is not started.
            SpeakerAcoustics initialAcoustics = receiver.declaredAcoustics.get(pos);
            // Acoustics are stored only when a packet carries them, so a speaker is skipped until
            // some packet declares them.
            if (initialAcoustics == null) return;
            StreamingSoundInstance stream = StreamingSoundInstance.create(pos, receiver, initialAcoustics);
            // Align to the playing group only when there is one; the first stream opens normally.
            stream.setAlignToPlayingGroup(alignIndividualStarts && !receiver.streams.isEmpty());
            if (!stream.isAlignToPlayingGroup()) {
                // Non-aligning streams share the group start so the speakers start together.
                stream.setGroupStart(groupStart);
                groupStart.expectOne();
            }
            stream.setStartAnchorSequence(dispatchAnchor);
            // Put in the map before the client-thread call, so later packets under the lock
            // already see the stream.
            receiver.streams.put(pos, stream);
            class_310.method_1551().execute(() -> class_310.method_1551().method_1483().method_4873(stream));
        }

        @Override
        public void traceWithoutChannel(SpeakerId speaker, byte[] stereoPcm, long sequence) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            if (stream != null) {
                // Trace what a channel would have produced for this frame.
                stream.traceVirtualFrame(() -> traceVirtualOutput(receiver, stream, stereoPcm, sequence));
            }
        }

        @Override
        public void keepAlive() {
            for (StreamingSoundInstance s : receiver.streams.values()) s.notifyPacketReceived();
        }
    }

    /**
     * Build what a receiver WOULD play for one decoded frame, without touching the
     * channel, using {@link SpeakerOutput#render}.
     */
    private static void traceVirtualOutput(ClientAudioReceiver receiver, StreamingSoundInstance stream, byte[] rawPcm, long sequenceNumber) {
        var block = receiver.ring.surround(sequenceNumber);
        ByteBuffer monoBuffer = SpeakerOutput.render(rawPcm, block, receiver.surroundLayout,
                stream.getChannelMode(), stream.getDsp(), stream.getSpeakerGain());
        ShortBuffer monoShorts = monoBuffer.asShortBuffer();
        // Traced at 48000 Hz, the rate this class assumes for decoded audio.
        stream.traceFrame(sequenceNumber, monoShorts, (float) SAMPLE_RATE);
    }
}
