package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.core.AudioDSP;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.StreamRenderGate;

import dev.calbevel.armalib.audio.client.StreamSoundInstance;

import java.lang.reflect.Method;
import java.nio.ShortBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.Generated;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class StreamingSoundInstance extends StreamSoundInstance {

    private final BlockPos pos;
    private final BlockPos receiverPos;
    private final AudioDSP dsp;

    /**
     * Factory of the optional Resonance directional-sound bridge, looked up reflectively once so the
     * bridge class is never linked when Resonance is absent. Null when the bridge is unavailable.
     */
    private static final Method BRIDGE_FACTORY = resolveBridgeFactory();

    private volatile ClientAudioReceiver owner;
    private volatile int resolvedRange = 32;

    private volatile boolean isPendingStart = true;
    private volatile boolean channelOpen;
    /** Set once the channel opens the stream. */
    private volatile JitterAudioStream jitterStream = null;

    private volatile boolean needsRestart = false;
    private volatile boolean alignToPlayingGroup = false;
    private volatile GroupStartClock groupStart = null;
    private volatile long startAnchorSequence = -1;
    private volatile long lastPacketTime = System.currentTimeMillis();

    private volatile boolean resolvedBlockType = false;
    private volatile SpeakerAcoustics acoustics = SpeakerAcoustics.MAIN;
    private volatile ChannelMode channelMode = ChannelMode.MONO;

    /** Extra playback delay in frames, mirrored from the speaker block each tick. */
    private volatile int delayFrames = 0;
    /** Per-speaker output volume from the block, applied as gain on this speaker's playback. */
    private volatile int volumePercent = 100;
    /** The speaker's own animation, used only while the stream has no owning receiver. */
    private volatile SpeakerAnimation ownAnimation;

    private volatile FacingVector facing = FacingVector.DEFAULT;
    private final StreamRenderGate renderGate = new StreamRenderGate();

    private volatile SpeakerAcoustics blockTruth;

    private final Object filterAuditLock = new Object();
    /** Frames processed before the block's acoustics were known, counted per acoustics they were filtered with. */
    private final int[] framesBeforeBlockTruth = new int[SpeakerAcoustics.values().length];

    private final AtomicInteger wrongFilterFrames = new AtomicInteger();
    private final AtomicInteger unfilteredFrames = new AtomicInteger();

    /**
     * Builds a stream through the reflective bridge, or a plain stream if the bridge is missing or
     * fails, plus the common Soundstage-side setup.
     */
    public static StreamingSoundInstance create(BlockPos pos, ClientAudioReceiver receiver, SpeakerAcoustics initialAcoustics) {
        Method factory = BRIDGE_FACTORY;
        if (factory != null) {
            try {
                return (StreamingSoundInstance) factory.invoke(null, pos, receiver, initialAcoustics);
            } catch (LinkageError | ReflectiveOperationException e) {
                LoggerFactory.getLogger("Soundstage").warn("Resonance's directional-sound bridge failed to build a stream; falling back to a plain stream", e);
            }
        }
        return initialize(new StreamingSoundInstance(pos, receiver.receiverPos), receiver, initialAcoustics);
    }

    protected static StreamingSoundInstance initialize(StreamingSoundInstance stream, ClientAudioReceiver receiver, SpeakerAcoustics initialAcoustics) {
        stream.owner = receiver;
        stream.applyAcoustics(initialAcoustics);
        return stream;
    }

    private static Method resolveBridgeFactory() {
        try {
            Class<?> bridge = Class.forName("com.callaza.soundstage.client.audio.resonance.ResonanceStreamingSoundInstance");
            return bridge.getMethod("create", BlockPos.class, ClientAudioReceiver.class, SpeakerAcoustics.class);
        } catch (LinkageError | ReflectiveOperationException e) {
            LoggerFactory.getLogger("Soundstage").info("Resonance's directional-sound bridge is unavailable ({}); speakers will play without directional sound", e.toString());
            return null;
        }
    }

    protected StreamingSoundInstance(BlockPos pos, BlockPos receiverPos) {
        super(
                SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("soundstage", "live_stream_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ())),
                SoundSource.RECORDS,
                SoundInstance.createUnseededRandom()
        );
        this.pos = pos;
        this.receiverPos = receiverPos;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
        this.looping = false;
        this.delay = 0;
        this.volume = 1.0F;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        if (RigStaging.fault("sound-at-listener")) {
            // Staged fault: play the sound at the listener instead of at the block.
            this.relative = true;
            this.x = 0.0;
            this.y = 0.0;
            this.z = 0.0;
        }
        this.dsp = new AudioDSP(AudioDSP.FilterType.NONE, 48000.0f, 1000.0f, 0.707f);
    }

    /**
     * Applies the declared acoustics and their filter. Once resolved, an identical declaration is a
     * no-op; a different one replaces the current acoustics.
     */
    private void applyAcoustics(SpeakerAcoustics declared) {
        if (declared == null || (resolvedBlockType && declared == acoustics)) {
            return;
        }
        this.acoustics = declared;
        this.dsp.setType(declared.getFilterType(), declared.getFilterFrequency(), 0.707f);
        this.resolvedBlockType = true;
    }

    /** Reads the range from the speaker's block entity, or the default when none is loaded. */
    private int currentRange() {
        if (Minecraft.getInstance().level != null) {
            BlockEntity be = Minecraft.getInstance().level.getBlockEntity(this.pos);
            if (be instanceof SpeakerBlockEntity speaker) {
                return speaker.getRange();
            }
        }
        return 32;
    }

    @NotNull
    @Override
    public WeighedSoundEvents resolve(@NotNull SoundManager soundManager) {
        Identifier soundLoc = Identifier.fromNamespaceAndPath("soundstage", "live_stream");
        resolvedRange = currentRange();
        this.sound = new Sound(soundLoc, ConstantFloat.of(1.0f), ConstantFloat.of(1.0f), 1, Sound.Type.SOUND_EVENT, true, false, resolvedRange);
        WeighedSoundEvents weighedEvents = new WeighedSoundEvents(soundLoc, null);
        weighedEvents.addSound(this.sound);
        return weighedEvents;
    }

    public boolean isChannelOpen() {
        return channelOpen;
    }

    /** Marks the channel this instance played on as stopped. */
    void markChannelClosed() {
        this.channelOpen = false;
    }

    @NotNull
    @Override
    protected CompletableFuture<AudioStream> openStream(@NotNull SoundBufferLibrary soundBuffers, @NotNull Sound sound, boolean looping) {
        this.isPendingStart = false;
        this.channelOpen = true;
        this.jitterStream = new JitterAudioStream(this);
        return CompletableFuture.completedFuture(this.jitterStream);
    }

    /** Records the time a packet for this stream last arrived. */
    public void notifyPacketReceived() {
        this.lastPacketTime = System.currentTimeMillis();
    }

    /**
     * The speaker's output gain as a multiplier. The owner's declared volume wins over the block copy;
     * without an owner or a declaration the block's volume is used.
     */
    public float getSpeakerGain() {
        ClientAudioReceiver owner = this.owner;
        Integer declared = owner == null ? null : owner.declaredVolumes.get(this.pos);
        int percent = declared != null ? declared : this.volumePercent;
        return Math.max(0, Math.min(100, percent)) / 100.0f;
    }

    /** This speaker's key into the receiver-owned animation store. */
    public SpeakerAnimation.Key animationKey() {
        return new SpeakerAnimation.Key(channelMode, acoustics, getSpeakerGain());
    }

    /**
     * The speaker's excursion/level animation. With an owner, that is the receiver's shared animation
     * for this speaker's key; without one, a lazily created animation of its own.
     */
    private SpeakerAnimation animation() {
        ClientAudioReceiver owner = this.owner;
        if (owner != null) {
            return owner.animationFor(animationKey());
        }
        SpeakerAnimation own = this.ownAnimation;
        if (own == null) {
            synchronized (this) {
                own = this.ownAnimation;
                if (own == null) {
                    own = new SpeakerAnimation(this.acoustics);
                    this.ownAnimation = own;
                }
            }
        }
        return own;
    }

    /** Clears this speaker's own animation and releases its shared entry at the owner. */
    public void clearExcursion() {
        SpeakerAnimation own = this.ownAnimation;
        if (own != null) {
            own.clear();
        }
        ClientAudioReceiver owner = this.owner;
        if (owner != null) {
            owner.releaseAnimation(animationKey());
        }
    }

    /** Records one streamed mono frame into this speaker's animation. */
    void traceFrame(long sequence, ShortBuffer mono, float sampleRate) {
        animation().trace(sequence, mono, sampleRate);
    }

    /**
     * The point on this speaker's own timeline that the given group sequence plays at. Uses the
     * receiver's mapping when available, otherwise subtracts the stream's realised delay (or the
     * declared delay when no stream exists yet).
     */
    private double ownTimeline(double groupSequence) {
        JitterAudioStream jitterStream = getJitterStream();
        if (jitterStream != null) {
            ClientAudioReceiver owner = AudioDecoder.getReceiver(this.receiverPos);
            double own = owner == null ? Double.NEGATIVE_INFINITY : owner.ownSequenceAt(this, groupSequence);
            if (own != Double.NEGATIVE_INFINITY) {
                return own;
            }
        }
        int realised = jitterStream != null ? jitterStream.getRealisedDelayFrames() : this.delayFrames;
        return groupSequence - realised;
    }

    /** Whether this speaker's own timeline maps the given group sequence to a content position. */
    public boolean playsContentAt(double groupSequence) {
        return !Double.isNaN(ownTimeline(groupSequence));
    }

    /** Cone excursion at this group sequence, or zero when it maps to no content position. */
    public float sampleExcursion(double groupSequence) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().sampleExcursion(own);
    }

    /** Level meter at this group sequence, or zero when it maps to no content position. */
    public float sampleLevel(double groupSequence) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().sampleLevel(own);
    }

    /** Loudest traced level across {@code framesBack} frames behind the group sequence, or zero when unmapped. */
    public float peakLevel(double groupSequence, int framesBack) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().peakLevel(own, framesBack);
    }

    /** The current facing as one immutable snapshot. */
    protected FacingVector facingSnapshot() {
        return facing;
    }

    public double getFacingX() {
        return facing.x;
    }

    public double getFacingY() {
        return facing.y;
    }

    public double getFacingZ() {
        return facing.z;
    }

    private void resolveAcoustics() {
        if (resolvedBlockType) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (tryDeclaredAcoustics()) {
            return;
        }
        BlockState state = Minecraft.getInstance().level.getBlockState(this.pos);
        if (state.isAir()) {
            return;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        this.acoustics = SpeakerAcoustics.forBlockPath(path);
        this.dsp.setType(this.acoustics.getFilterType(), this.acoustics.getFilterFrequency(), 0.707f);
        this.resolvedBlockType = true;
    }

    /**
     * Applies the owner's declared acoustics for this position, if any. Returns whether the acoustics
     * are resolved.
     */
    private boolean tryDeclaredAcoustics() {
        ClientAudioReceiver owner = this.owner;
        if (owner == null) {
            return resolvedBlockType;
        }
        SpeakerAcoustics declared = owner.declaredAcoustics.get(this.pos);
        if (declared == null) {
            return resolvedBlockType;
        }
        applyAcoustics(declared);
        return true;
    }

    /** Runs a virtual (unheard) frame trace through the render gate. */
    boolean traceVirtualFrame(Runnable record) {
        return renderGate.renderVirtual(record);
    }

    /** Renders one frame of this speaker's audio through the render gate. */
    <T> T renderAudioFrame(Supplier<T> render) {
        return renderGate.renderAudio(render);
    }

    /** Whether the audio renderer currently owns the render gate. */
    public boolean isPumped() {
        return renderGate.isAudioOwned();
    }

    public int getWrongFilterFrames() {
        return wrongFilterFrames.get();
    }

    public AudioDSP getDsp() {
        // Resolve the declaration now and audit the frame: before the block's acoustics are known the
        // frame is bucketed by the acoustics it used; afterwards a mismatch counts as a wrong filter,
        // and an unresolved frame counts as unfiltered.
        boolean resolved = tryDeclaredAcoustics();
        boolean wrong = false;
        synchronized (filterAuditLock) {
            if (resolved && blockTruth == null) {
                framesBeforeBlockTruth[acoustics.ordinal()]++;
            } else if (blockTruth != null && acoustics != blockTruth) {
                wrong = true;
            }
        }
        if (wrong) {
            wrongFilterFrames.incrementAndGet();
        }
        if (!resolved) {
            unfilteredFrames.incrementAndGet();
        }
        ClientAudioReceiver owner = this.owner;
        if (owner != null) {
            owner.recordFilterFrame(!resolved, wrong);
        }
        return dsp;
    }

    /** Frames processed before this stream's acoustics were resolved. */
    public int getUnfilteredFrames() {
        return unfilteredFrames.get();
    }

    @Override
    public void tick() {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        BlockState state = Minecraft.getInstance().level.getBlockState(this.pos);
        // The first non-air block state fixes the block truth for the filter audit.
        if (blockTruth == null && !state.isAir()) {
            SpeakerAcoustics observed = SpeakerAcoustics.forBlockPath(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
            int earlierWrong = 0;
            synchronized (filterAuditLock) {
                if (blockTruth == null) {
                    blockTruth = observed;
                    // Frames processed earlier with acoustics other than the observed ones were wrong.
                    for (SpeakerAcoustics candidate : SpeakerAcoustics.values()) {
                        int frames = framesBeforeBlockTruth[candidate.ordinal()];
                        framesBeforeBlockTruth[candidate.ordinal()] = 0;
                        if (candidate != observed) {
                            earlierWrong += frames;
                        }
                    }
                }
            }
            if (earlierWrong > 0) {
                wrongFilterFrames.addAndGet(earlierWrong);
                ClientAudioReceiver owner = this.owner;
                if (owner != null) {
                    owner.recordWrongFilterFrames(earlierWrong);
                }
            }
        }
        if (state.isAir()) {
            return;
        }
        resolveAcoustics();
        BlockEntity be = Minecraft.getInstance().level.getBlockEntity(this.pos);
        if (be instanceof SpeakerBlockEntity speaker) {
            this.channelMode = speaker.getChannelMode();
            int wantedDelay = speaker.getDelayFrames()
                    + (RigStaging.fault("client-start-delay") ? 25 : 0)
                    + (RigStaging.fault("client-drift") && (System.nanoTime() / 2_000_000_000L) % 2 == 0 ? 15 : 0);
            // Staged faults: keep the previous delay instead of mirroring the block's.
            if (RigStaging.fault("delay-not-mirrored")
                    || wantedDelay < this.delayFrames && RigStaging.fault("lowering-not-mirrored")) {
                wantedDelay = this.delayFrames;
            }
            this.delayFrames = wantedDelay;
            this.volumePercent = speaker.getVolumePercent();
            // A changed range needs a restart so resolve() picks up the new attenuation distance.
            if (speaker.getRange() != this.resolvedRange) {
                this.needsRestart = true;
            }

            int rotation16 = state.getValue(AbstractSpeakerBlock.ROTATION);
            float baseYaw = rotation16 * 360.0f / 16.0f;

            float yaw = baseYaw - speaker.getYawOffset();
            float pitch = speaker.getPitch();

            float yawRad = (float) Math.toRadians(yaw);
            float pitchRad = (float) Math.toRadians(pitch);

            double cosPitch = Math.cos(pitchRad);
            this.facing = new FacingVector(
                    -Math.sin(yawRad) * cosPitch,
                    Math.sin(pitchRad),
                    -Math.cos(yawRad) * cosPitch);
        }
    }

    @Generated public BlockPos getPos() { return pos; }
    @Generated public BlockPos getReceiverPos() { return receiverPos; }
    @Generated public boolean isPendingStart() { return isPendingStart; }
    @Generated public JitterAudioStream getJitterStream() { return jitterStream; }
    @Generated public boolean isNeedsRestart() { return needsRestart; }
    @Generated public void setNeedsRestart(boolean needsRestart) { this.needsRestart = needsRestart; }
    @Generated public boolean isAlignToPlayingGroup() { return alignToPlayingGroup; }
    @Generated public void setAlignToPlayingGroup(boolean alignToPlayingGroup) { this.alignToPlayingGroup = alignToPlayingGroup; }
    @Generated public GroupStartClock getGroupStart() { return groupStart; }
    @Generated public void setGroupStart(GroupStartClock groupStart) { this.groupStart = groupStart; }
    @Generated public long getStartAnchorSequence() { return startAnchorSequence; }
    @Generated public void setStartAnchorSequence(long startAnchorSequence) { this.startAnchorSequence = startAnchorSequence; }
    @Generated public long getLastPacketTime() { return lastPacketTime; }
    @Generated public SpeakerAcoustics getAcoustics() { return acoustics; }
    @Generated public ChannelMode getChannelMode() { return channelMode; }
    @Generated public int getDelayFrames() { return delayFrames; }

    /** Unit direction the speaker faces, derived from its rotation, yaw offset and pitch. */
    public record FacingVector(double x, double y, double z) {
        static final FacingVector DEFAULT = new FacingVector(0, 0, -1);
    }
}
