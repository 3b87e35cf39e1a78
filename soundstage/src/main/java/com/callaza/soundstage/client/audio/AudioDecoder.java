package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.OpusCodec;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.SpeakerDispatch;
import com.callaza.soundstage.core.SpeakerHost;
import com.callaza.soundstage.core.SpeakerId;
import com.callaza.soundstage.core.SpeakerOutput;
import com.callaza.soundstage.core.SpeakerPriority;
import com.callaza.soundstage.network.AudioPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * This is the client audio entry point. It keeps one ClientAudioReceiver per receiver position,
 * decodes each incoming Opus packet into that receiver's ring, and reconciles which speakers play
 * it.
 */
public class AudioDecoder {
    /**
     * How long the edge must have been starved before a rebuild with a longer lead is considered.
     */
    private static final long MIN_STARVED_MILLIS = 60L;
    /**
     * How many frames the recommended lead must exceed the current lead by before a starved group
     * is rebuilt with the longer lead.
     */
    private static final int MIN_LEAD_GROWTH_FRAMES = 5;

    /**
     * A starvation edge this long (1s; lead frames are 20ms) always triggers a rebuild of the held streams.
     */
    private static final long REBUILD_STARVED_MILLIS = 1_000L;

    /**
     * This is a snapshot of the local player's position, used to order speakers nearest first.
     */
    private record Listener(double x, double y, double z) {}

    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;

    /**
     * The map is concurrent because handlePacket may run off the main thread, as its one-time
     * thread log checks, while tick and clear run on it.
     */
    private static final Map<BlockPos, ClientAudioReceiver> receivers = new ConcurrentHashMap<>();

    /** The local player's last seen position, null while no level is loaded. */
    private static volatile Listener listener;

    /**
     * The listener is null whenever the level, player or connection is missing. The first such
     * tick destroys every receiver so that none outlives the session.
     */
    public static void tick(Minecraft mc) {
        Listener now = mc.level == null || mc.player == null || mc.getConnection() == null
                ? null : new Listener(mc.player.getX(), mc.player.getY(), mc.player.getZ());
        if (now == null && !receivers.isEmpty()) {
            clear();
        }
        listener = now;
    }

    public static void clear() {
        listener = null;
        // ConcurrentHashMap iteration tolerates removal during the loop, and each removed receiver
        // is destroyed exactly once.
        for (BlockPos pos : receivers.keySet()) removeReceiver(pos);
    }

    public static ClientAudioReceiver getReceiver(BlockPos pos) { return receivers.get(pos); }

    public static void removeReceiver(BlockPos pos) {
        ClientAudioReceiver removed = receivers.remove(pos);
        if (removed != null) removed.destroy();
    }

    /**
     * This drops the speaker's stream from every receiver that holds it. A receiver left with no
     * streams is also removed and destroyed. Stopping the sound is posted to the main thread.
     */
    public static void removeSpeaker(BlockPos pos) {
        for (ClientAudioReceiver receiver : receivers.values()) {
            synchronized (receiver) {
                StreamingSoundInstance stream = receiver.streams.remove(pos);
                if (stream == null) continue;
                receiver.forgetDeviceClock(stream);
                stream.clearExcursion();
                Minecraft.getInstance().execute(() ->
                        Minecraft.getInstance().getSoundManager().stop(stream));
                if (receiver.streams.isEmpty()) {
                    receivers.remove(receiver.receiverPos);
                    receiver.destroy();
                }
            }
        }
    }

    // Without the native Opus library packets can't be decoded and are dropped, so the failure is
    // reported once rather than per packet. The handling thread is likewise logged only once.
    private static final AtomicBoolean THREAD_REPORTED = new AtomicBoolean();
    private static final AtomicBoolean UNAVAILABLE_REPORTED = new AtomicBoolean();

    private static void reportAudioUnavailable() {
        // The compare-and-set guarantees a single report even when several packet threads fail
        // together.
        if (!UNAVAILABLE_REPORTED.compareAndSet(false, true)) return;
        org.slf4j.LoggerFactory.getLogger("Soundstage").error(
                "Soundstage cannot play audio on this system: the Opus native library did not load for this platform, so incoming audio is being dropped.",
                OpusCodec.unavailableCause());
        // The chat message is posted to the main thread and skipped if no player exists.
        Minecraft.getInstance().execute(() -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.sendSystemMessage(Component.translatable("chat.soundstage.audio_unavailable").withStyle(ChatFormatting.RED));
            }
        });
    }

    public static void handlePacket(AudioPacket packet) {
        if (!OpusCodec.available()) {
            reportAudioUnavailable();
            return;
        }
        Listener here = listener;
        if (here == null) return;
        if (!THREAD_REPORTED.getAndSet(true)) {
            org.slf4j.LoggerFactory.getLogger("Soundstage").info(
                    "Soundstage: audio packets are handled on {}{}", Thread.currentThread().getName(),
                    Minecraft.getInstance().isSameThread() ? " (the main thread)" : " (not the main thread)");
        }
        // Each new receiver gets its own Opus decoder, so decoder state is never shared between
        // receivers.
        ClientAudioReceiver receiver = receivers.computeIfAbsent(packet.receiverPos,
                pos -> new ClientAudioReceiver(pos, new OpusCodec.Decoder()));
        synchronized (receiver) {
            // Another thread may have removed and destroyed this receiver between computeIfAbsent
            // and taking the lock.
            if (receiver.destroyed) return;
            if (listener == null) {
                // We left the world after taking the receiver from the map; it would never be destroyed.
                receivers.remove(receiver.receiverPos, receiver);
                receiver.destroy();
                return;
            }
            // A missing acoustics entry keeps the previously declared value. A missing volume
            // defaults to 100, and every volume is clamped to 0..100, so 130 becomes 100 and -5
            // becomes 0.
            for (int i = 0; i < packet.speakers.size(); i++) {
                SpeakerAcoustics a = i < packet.acoustics.size() ? packet.acoustics.get(i) : null;
                BlockPos speaker = packet.speakers.get(i);
                if (a != null) receiver.declaredAcoustics.put(speaker, a);
                int vol = i < packet.volumes.size() ? packet.volumes.get(i) : 100;
                receiver.declaredVolumes.put(speaker, Math.max(0, Math.min(100, vol)));
            }
            long nowNanos = System.nanoTime();
            if (packet.sequenceNumber == 0L || packet.resumedAfterGap) {
                receiver.arrivalLateness.rebase();
            }
            receiver.arrivalLateness.observe(packet.sequenceNumber, nowNanos);
            int recommendedLead = receiver.arrivalLateness.leadFrames(nowNanos, 25);
            // This converts peak lateness into whole 20 ms frames, truncating. For example, 50 ms
            // gives 2 frames.
            receiver.latenessFrames = (int) (receiver.arrivalLateness.peakLatenessNanos(nowNanos) / 20000000L);
            // (Re)starting timeline: prior frames came from a different broadcast, so forget them.
            if (packet.sequenceNumber == 0L) {
                receiver.ring.clear();
                receiver.timeline().clear();
                receiver.resumeFloorSequence = -1L;
                // Held streams were positioned on the old timeline, so mark them all to restart.
                for (StreamingSoundInstance held : receiver.streams.values()) held.setNeedsRestart(true);
            }
            receiver.timeline().record(packet.sequenceNumber, packet.timecodeMillis);
            byte[] rawPcm = receiver.decoder.decode(packet.opusData);
            // A frame that decodes to null is neither buffered nor dispatched, but its timeline
            // entry was already recorded.
            if (rawPcm != null) {
                // Frames enter the ring together with their decoded surround context.
                receiver.addSequence(packet.sequenceNumber, rawPcm, receiver.decodeSurround(packet.surround));
                receiver.refreshSurroundLayout();
                receiver.traceOutput(packet.sequenceNumber, rawPcm, packet.speakers.size());
                // With two or more speakers, order them nearest the listener first.
                List<BlockPos> playAt = packet.speakers;
                if (playAt.size() > 1) {
                    List<SpeakerId> ids = new ArrayList<>(playAt.size());
                    for (BlockPos sp : playAt) ids.add(new SpeakerId(sp.getX(), sp.getY(), sp.getZ()));
                    List<SpeakerId> ordered = SpeakerPriority.nearestFirst(ids, here.x(), here.y(), here.z());
                    List<BlockPos> sorted = new ArrayList<>(ordered.size());
                    for (SpeakerId id : ordered) sorted.add(new BlockPos(id.x(), id.y(), id.z()));
                    playAt = sorted;
                }
                // Speakers are dispatched in playAt order, which is nearest first when there are
                // several.
                List<SpeakerId> ordered = new ArrayList<>(playAt.size());
                for (BlockPos sp : playAt) ordered.add(new SpeakerId(sp.getX(), sp.getY(), sp.getZ()));
                long lastPacketNanos = receiver.lastPacketNanos;
                // The first packet for a receiver counts as no gap.
                long sinceLast = lastPacketNanos == 0L ? 0L : nowNanos - lastPacketNanos;
                receiver.lastPacketNanos = nowNanos;
                // An arrival gap longer than the current lead means the streams have run dry.
                long starvedNanos = receiver.leadFrames * 20000000L;
                long starvedMillis = receiver.edgeStarvedMillis(nowNanos);
                // A longer lead is only worth a rebuild once the edge has been starved for MIN_STARVED_MILLIS
                // and the recommended lead has grown by at least MIN_LEAD_GROWTH_FRAMES.
                boolean leadTooShort = starvedMillis >= MIN_STARVED_MILLIS
                        && recommendedLead >= receiver.leadFrames + MIN_LEAD_GROWTH_FRAMES;
                boolean nearEndOfStream = starvedMillis >= REBUILD_STARVED_MILLIS;
                if ((packet.resumedAfterGap || sinceLast > starvedNanos || leadTooShort || nearEndOfStream)
                        && !receiver.streams.isEmpty()) {
                    // Mark every stream to restart and resume from the furthest play-point any of them reached.
                    long played = -1L;
                    for (StreamingSoundInstance s : receiver.streams.values()) {
                        s.setNeedsRestart(true);
                        if (s.getJitterStream() != null)
                            played = Math.max(played, s.getJitterStream().getNextSequenceToRead());
                    }
                    // highestSequence+leadFrames upper bound rejects a corrupt sequence (which would park
                    // the resume floor far ahead).
                    if (packet.sequenceNumber != 0L && played > receiver.resumeFloorSequence
                            && played <= receiver.ring.highestSequence() + receiver.leadFrames) {
                        receiver.resumeFloorSequence = played;
                    }
                }
                boolean wholeGroupStarting = receiver.streams.isEmpty()
                        || receiver.streams.values().stream().allMatch(StreamingSoundInstance::isNeedsRestart);
                if (wholeGroupStarting) {
                    // A starting group adopts the recommended lead.
                    receiver.leadFrames = recommendedLead;
                    // Wait until the ring holds leadFrames above the resume floor before starting.
                    long lowest = receiver.ring.lowestSequence();
                    long floor = receiver.resumeFloorSequence;
                    // For example, floor 100 with highest 104 gives 5 ready frames. A floor below
                    // the ring, such as -1 for no floor, counts the whole ring.
                    long ready = floor >= lowest ? receiver.ring.highestSequence() - floor + 1L : receiver.ring.size();
                    if (ready < receiver.leadFrames) {
                        // Held streams are released only when resuming from a floor. Otherwise
                        // they stay held and simply wait for more frames. Returning here skips
                        // dispatch and keepAlive for this packet.
                        if (!receiver.streams.isEmpty() && floor != -1L) {
                            // Not enough buffered to resume: release the held streams.
                            MinecraftSpeakerHost stopping = new MinecraftSpeakerHost(
                                    receiver, packet.receiverPos, /*dispatchAnchor*/ -1L, /*alignIndividualStarts*/ false);
                            for (BlockPos held : new ArrayList<>(receiver.streams.keySet()))
                                stopping.release(new SpeakerId(held.getX(), held.getY(), held.getZ()));
                        }
                        return;
                    }
                }
                Set<BlockPos> targetSet = new HashSet<>(playAt);
                // When joining speakers can align to the playing group's device clock, the held streams keep playing.
                boolean deviceClockJoin = JitterAudioStream.canAlignJoin(receiver);
                if (!receiver.streams.isEmpty()) {
                    boolean joining = false;
                    for (BlockPos target : targetSet) {
                        if (!receiver.lastDispatchTargets.contains(target)) { joining = true; break; }
                    }
                    if (joining && !deviceClockJoin) {
                        // Otherwise a joining speaker restarts the whole group.
                        for (StreamingSoundInstance held : receiver.streams.values()) held.setNeedsRestart(true);
                    }
                }
                // This is updated on every dispatched packet, so the next packet sees only
                // speakers new since this one as joining.
                receiver.lastDispatchTargets = targetSet;
                // New speakers align individually only to a group that keeps playing; a whole-group restart
                // starts everyone together from the group anchor.
                boolean restartingWholeGroup = !receiver.streams.isEmpty()
                        && receiver.streams.values().stream().allMatch(StreamingSoundInstance::isNeedsRestart);
                long dispatchAnchor = receiver.getGroupStartSequence();
                MinecraftSpeakerHost host = new MinecraftSpeakerHost(receiver, packet.receiverPos, dispatchAnchor,
                        /*alignIndividualStarts*/ deviceClockJoin && !restartingWholeGroup);
                SpeakerDispatch.reconcile(host, ordered, rawPcm, packet.sequenceNumber);
                // The group start is sealed after reconcile, once every stream begun under it has
                // called expectOne.
                host.groupStart().seal();
            }
            return;
        }
    }

    /**
     * The client-side {@link SpeakerHost}: streams keyed by speaker position in the receiver's
     * map, with each stream's anchor/clock exposed for {@link SpeakerDispatch}.
     *
     * <p>{@code groupStart} is minted once at construction and associated with every stream begun
     * under it, so the group's start is established once even though {@link SpeakerDispatch}
     * begins the streams one at a time.
     */
    private record MinecraftSpeakerHost(ClientAudioReceiver receiver, BlockPos receiverPos,
                                        long dispatchAnchor, boolean alignIndividualStarts,
                                        GroupStartClock groupStart) implements SpeakerHost {

        /**
         * Each host mints a fresh GroupStartClock, so streams begun by different packets never
         * share a start.
         */
        MinecraftSpeakerHost(ClientAudioReceiver receiver, BlockPos receiverPos,
                             long dispatchAnchor, boolean alignIndividualStarts) {
            this(receiver, receiverPos, dispatchAnchor, alignIndividualStarts, new GroupStartClock());
        }

        private static BlockPos toPos(SpeakerId id) { return new BlockPos(id.x(), id.y(), id.z()); }

        @Override public Set<SpeakerId> heldSpeakers() {
            // A LinkedHashSet keeps the receiver map's iteration order.
            Set<SpeakerId> out = new LinkedHashSet<>();
            for (BlockPos pos : receiver.streams.keySet()) out.add(new SpeakerId(pos.getX(), pos.getY(), pos.getZ()));
            return out;
        }

        @Override public boolean needsRestart(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            return stream != null && stream.isNeedsRestart();
        }

        @Override public boolean hasLostItsChannel(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            if (stream == null) return false; // never begun -- a deliberate stop, not a lost channel
            // A stream counts as having lost its channel only after it has started and its channel
            // has then closed.
            return !stream.isPendingStart() && !stream.isChannelOpen();
        }

        @Override public boolean hasChannel(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            return stream != null && stream.getJitterStream() != null;
        }

        /**
         * Unlike removeSpeaker, this never destroys the receiver when its last stream goes.
         */
        @Override public void release(SpeakerId speaker) {
            StreamingSoundInstance stream = receiver.streams.remove(toPos(speaker));
            if (stream == null) return;
            receiver.forgetDeviceClock(stream);
            stream.clearExcursion();
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().getSoundManager().stop(stream));
        }

        @Override public void begin(SpeakerId speaker) {
            BlockPos pos = toPos(speaker);
            // Without declared acoustics the speaker can't be started.
            SpeakerAcoustics initialAcoustics = receiver.declaredAcoustics.get(pos);
            if (initialAcoustics == null) return;
            StreamingSoundInstance stream = StreamingSoundInstance.create(pos, receiver, initialAcoustics);
            // Individual alignment applies only when it was requested and other streams are
            // already held. Otherwise the stream waits on the shared group start and raises its
            // expected count.
            stream.setAlignToPlayingGroup(alignIndividualStarts && !receiver.streams.isEmpty());
            if (!stream.isAlignToPlayingGroup()) {
                stream.setGroupStart(groupStart);
                groupStart.expectOne();
            }
            stream.setStartAnchorSequence(dispatchAnchor);
            // The stream is stored before play is posted to the main thread, so later packets
            // already see it as held.
            receiver.streams.put(pos, stream);
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().getSoundManager().play(stream));
        }

        @Override public void traceWithoutChannel(SpeakerId speaker, byte[] stereoPcm, long sequence) {
            // A dispatched speaker without a channel still traces its frame, so the capture keeps
            // the full resolved set.
            StreamingSoundInstance stream = receiver.streams.get(toPos(speaker));
            if (stream != null) {
                stream.traceVirtualFrame(() -> traceVirtualOutput(receiver, stream, stereoPcm, sequence));
            }
        }

        @Override public void keepAlive() {
            for (StreamingSoundInstance s : receiver.streams.values()) s.notifyPacketReceived();
        }
    }

    private static void traceVirtualOutput(ClientAudioReceiver receiver,
                                           StreamingSoundInstance stream,
                                           byte[] rawPcm, long sequenceNumber) {
        // This renders the speaker's output as if it were playing and reads the result as 16-bit
        // samples for tracing.
        ByteBuffer monoBuffer = SpeakerOutput.render(rawPcm,
                receiver.ring.surround(sequenceNumber),
                receiver.surroundLayout,
                stream.getChannelMode(),
                stream.getDsp(),
                stream.getSpeakerGain());
        java.nio.ShortBuffer monoShorts = monoBuffer.asShortBuffer();
        stream.traceFrame(sequenceNumber, monoShorts, SAMPLE_RATE);
    }
}
