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

import lombok.Getter;
import lombok.Setter;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A live stream placed at a speaker block. It mirrors the block's settings each tick and counts
 * frames played with unresolved or mismatched filters.
 */
public class StreamingSoundInstance extends StreamSoundInstance {
    @Getter
    private final class_2338 pos;

    @Getter
    private final class_2338 receiverPos;
    private final AudioDSP dsp;

    /**
     * Resonance's directional-sound bridge, resolved reflectively once so Soundstage runs
     * without Resonance; null when it is unavailable, in which case speakers play as plain
     * streams without directional sound.
     */
    private static final Method BRIDGE_FACTORY = resolveBridgeFactory();

    /**
     * Catching LinkageError as well keeps class initialisation from failing when the bridge or its
     * dependencies are missing. The lookup runs once per class load.
     */
    private static Method resolveBridgeFactory() {
        try {
            Class<?> bridge = Class.forName(
                    "com.callaza.soundstage.client.audio.resonance.ResonanceStreamingSoundInstance");
            return bridge.getMethod("create",
                    class_2338.class, ClientAudioReceiver.class, SpeakerAcoustics.class);
        } catch (LinkageError | ReflectiveOperationException e) {
            LoggerFactory.getLogger("Soundstage").info(
                    "Resonance's directional-sound bridge is unavailable ({}); speakers will play"
                            + " without directional sound", e.toString());
            return null;
        }
    }

    @Nullable
    private volatile ClientAudioReceiver owner;
    private volatile int resolvedRange = 32;

    @Getter
    private volatile boolean isPendingStart = true;

    private volatile boolean channelOpen;
    @Getter
    private volatile JitterAudioStream jitterStream = null;

    @Getter @Setter
    private volatile boolean needsRestart = false;
    @Getter @Setter
    private volatile boolean alignToPlayingGroup = false;
    @Getter @Setter
    private volatile GroupStartClock groupStart = null;
    @Getter @Setter
    private volatile long startAnchorSequence = -1;
    @Getter
    private volatile long lastPacketTime = System.currentTimeMillis();
    private volatile boolean resolvedBlockType = false;
    @Getter
    private volatile SpeakerAcoustics acoustics = SpeakerAcoustics.MAIN;
    @Getter
    private volatile ChannelMode channelMode = ChannelMode.MONO;
    @Getter
    private volatile int delayFrames = 0;
    private volatile int volumePercent = 100;
    /** Fallback animation used while the stream has no receiver; created lazily. */
    @Nullable
    private volatile SpeakerAnimation ownAnimation;
    public record FacingVector(double x, double y, double z) {
        /**
         * Equals the tick formula's result for yaw 0 and pitch 0.
         */
        static final FacingVector DEFAULT = new FacingVector(0, 0, -1);
    }

    private volatile FacingVector facing = FacingVector.DEFAULT;

    private final StreamRenderGate renderGate = new StreamRenderGate();
    /**
     * The acoustics observed from the block itself; frames handed out before it landed are
     * audited against it once.
     */
    private volatile SpeakerAcoustics blockTruth;
    /**
     * Guards blockTruth's first assignment and framesBeforeBlockTruth. The counters below are
     * atomic and are updated outside it.
     */
    private final Object filterAuditLock = new Object();
    /**
     * Indexed by SpeakerAcoustics ordinal. Zeroed once blockTruth is set.
     */
    private final int[] framesBeforeBlockTruth = new int[SpeakerAcoustics.values().length];
    private final AtomicInteger wrongFilterFrames = new AtomicInteger();
    private final AtomicInteger unfilteredFrames = new AtomicInteger();

    /**
     * Builds the stream through Resonance's bridge when it is present, otherwise as a plain
     * stream; {@link #initialize} is shared with that bridge.
     */
    public static StreamingSoundInstance create(
            class_2338 pos, ClientAudioReceiver receiver, SpeakerAcoustics initialAcoustics) {
        Method factory = BRIDGE_FACTORY;
        if (factory != null) {
            try {
                // Exceptions thrown inside create arrive as InvocationTargetException, which is
                // caught below, so they also fall back.
                return (StreamingSoundInstance) factory.invoke(null, pos, receiver, initialAcoustics);
            } catch (LinkageError | ReflectiveOperationException e) {
                LoggerFactory.getLogger("Soundstage").warn(
                        "Resonance's directional-sound bridge failed to build a stream; falling"
                                + " back to a plain stream", e);
            }
        }
        return initialize(new StreamingSoundInstance(pos, receiver.receiverPos), receiver, initialAcoustics);
    }

    /** Binds the stream to its receiver and applies the initial acoustics. */
    protected static StreamingSoundInstance initialize(
            StreamingSoundInstance stream, ClientAudioReceiver receiver,
            SpeakerAcoustics initialAcoustics) {
        // Set before the acoustics are applied, so the stream is bound to its receiver from its
        // first use.
        stream.owner = receiver;
        stream.applyAcoustics(initialAcoustics);
        return stream;
    }

    protected StreamingSoundInstance(class_2338 pos, class_2338 receiverPos) {
        // Each speaker gets its own sound id from its coordinates, e.g. (10, 64, -3) gives
        // "live_stream_10_64_-3".
        super(class_3414.method_47908(class_2960.method_60655("soundstage", "live_stream_" + pos.method_10263() + "_" + pos.method_10264() + "_" + pos.method_10260())),
                class_3419.field_15247,
                class_1113.method_43221()
        );
        this.pos = pos;
        this.receiverPos = receiverPos;
        // The sound sits at the centre of the block, not its corner.
        this.field_5439 = (double)pos.method_10263() + 0.5;
        this.field_5450 = (double)pos.method_10264() + 0.5;
        this.field_5449 = (double)pos.method_10260() + 0.5;
        this.field_5446 = false;
        this.field_5451 = 0;
        this.field_5442 = 1.0F;
        this.field_5440 = class_1113.class_1114.field_5476;

        if (RigStaging.fault("sound-at-listener")) {
            // Staged fault: the sound plays relative to the listener instead of at the speaker.
            this.field_18936 = true;
            this.field_5439 = 0;
            this.field_5450 = 0;
            this.field_5449 = 0;
        }

        // No filter until acoustics resolve. 0.707 is the Q used on every filter change.
        this.dsp = new AudioDSP(AudioDSP.FilterType.NONE, 48000.0f, 1000.0f, 0.707f);
    }

    /** Adopts the given acoustics and its filter unless they are already in effect. */
    private void applyAcoustics(SpeakerAcoustics declared) {
        // The first call always applies, even for MAIN, because resolvedBlockType starts false.
        // Later calls skip only an unchanged value. A null argument is ignored.
        if (declared == null || (resolvedBlockType && declared == acoustics)) {
            return;
        }
        acoustics = declared;
        dsp.setType(declared.getFilterType(), declared.getFilterFrequency(), 0.707f);
        resolvedBlockType = true;
    }

    /**
     * Falls back to 32, matching resolvedRange's default, when there is no world or the block
     * entity is not a speaker.
     */
    private int currentRange() {
        if (class_310.method_1551().field_1687 != null) {
            class_2586 be = class_310.method_1551().field_1687.method_8321(pos);
            if (be instanceof SpeakerBlockEntity speaker) {
                return speaker.getRange();
            }
        }
        return 32;
    }

    @Override
    public @NotNull class_1146 method_4783(@NotNull class_1144 soundManager) {
        class_2960 soundLoc = class_2960.method_60655("soundstage", "live_stream");

        // The range is fixed into the sound built below. A later change to the block's range can
        // only take effect through needsRestart.
        resolvedRange = currentRange();

        this.field_5444 = new class_1111(
                soundLoc,
                class_5862.method_33908(1.0f),
                class_5862.method_33908(1.0f),
                1,
                class_1111.class_1112.field_5473,
                true,
                false,
                resolvedRange
        );

        class_1146 events = new class_1146(soundLoc, null);
        events.method_4885(this.field_5444);
        return events;
    }

    public boolean isChannelOpen() {
        return channelOpen;
    }

    void markChannelClosed() {
        this.channelOpen = false;
    }

    /**
     * Synchronously returns the JitterAudioStream as the sound data source.
     */
    @Override
    protected @NotNull CompletableFuture<class_4234> openStream(@NotNull class_4237 soundBuffers, @NotNull class_1111 sound, boolean looping) {
        // The flags are set before the stream is published. The future is already complete, so no
        // asynchronous load takes place.
        this.isPendingStart = false;
        this.channelOpen = true;
        this.jitterStream = new JitterAudioStream(this);
        return CompletableFuture.completedFuture(jitterStream);
    }

    public void notifyPacketReceived() {
        this.lastPacketTime = System.currentTimeMillis();
    }

    /**
     * The speaker's volume as a gain in [0, 1], preferring the volume the receiver saw
     * declared over the one read from the block.
     */
    public float getSpeakerGain() {
        ClientAudioReceiver receiver = owner;
        Integer declared = receiver == null ? null : receiver.declaredVolumes.get(pos);
        int percent = declared != null ? declared : volumePercent;
        // Declared volume wins over the block's. The result is clamped, e.g. 150 gives 1.0, -5
        // gives 0.0 and 45 gives 0.45.
        return Math.max(0, Math.min(100, percent)) / 100.0f;
    }

    /** The key of this speaker's shared animation: channel mode, acoustics and gain. */
    public SpeakerAnimation.Key animationKey() {
        // Gain is part of the key, so speakers that differ only in volume get separate animations.
        return new SpeakerAnimation.Key(channelMode, acoustics, getSpeakerGain());
    }

    /**
     * The receiver's shared animation for this speaker's key, or a lazily created own
     * animation while there is no receiver.
     */
    private SpeakerAnimation animation() {
        // owner is volatile; it is read once so the null check and the use see the same receiver.
        ClientAudioReceiver receiver = owner;
        if (receiver != null) {
            return receiver.animationFor(animationKey());
        }
        // Double-checked creation. Because ownAnimation is volatile, other threads see it fully
        // built. It keeps the acoustics current when it was created.
        SpeakerAnimation own = ownAnimation;
        if (own == null) {
            synchronized (this) {
                own = ownAnimation;
                if (own == null) {
                    own = new SpeakerAnimation(acoustics);
                    ownAnimation = own;
                }
            }
        }
        return own;
    }

    /** Clears the own animation and releases the receiver's shared one. */
    public void clearExcursion() {
        SpeakerAnimation own = ownAnimation;
        if (own != null) {
            own.clear();
        }
        ClientAudioReceiver receiver = owner;
        if (receiver != null) {
            receiver.releaseAnimation(animationKey());
        }
    }

    /** Records one consumed frame into the stream's animation. */
    void traceFrame(long sequence, ShortBuffer mono, float sampleRate) {
        animation().trace(sequence, mono, sampleRate);
    }

    /**
     * Maps a position on the group's clock onto this stream's own timeline. The receiver's
     * mapping is preferred; otherwise the realised delay of the stream, or the configured
     * delay before a stream exists, is subtracted. NaN means no content at that position.
     */
    private double ownTimeline(double groupSequence) {
        // The receiver is looked up by receiverPos, not through owner. NEGATIVE_INFINITY means the
        // receiver has no mapping, while NaN passes through as "no content". Example: group frame
        // 1000 with a realised delay of 25 gives 975.
        JitterAudioStream stream = getJitterStream();
        if (stream != null) {
            ClientAudioReceiver receiver = AudioDecoder.getReceiver(receiverPos);
            double own = receiver == null ? Double.NEGATIVE_INFINITY
                    : receiver.ownSequenceAt(this, groupSequence);
            if (own != Double.NEGATIVE_INFINITY) {
                return own;
            }
            return groupSequence - stream.getRealisedDelayFrames();
        }
        // No stream yet, so the configured delay is the only estimate.
        return groupSequence - delayFrames;
    }

    /** Whether the stream has content at a frame of the group's clock. */
    public boolean playsContentAt(double groupSequence) {
        return !Double.isNaN(ownTimeline(groupSequence));
    }

    /** The animation's excursion at a frame of the group's clock; zero without content. */
    public float sampleExcursion(double groupSequence) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().sampleExcursion(own);
    }

    /** The animation's level at a frame of the group's clock; zero without content. */
    public float sampleLevel(double groupSequence) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().sampleLevel(own);
    }

    /** The peak level over the last frames - see {@link SpeakerAnimation#peakLevel}. */
    public float peakLevel(double groupSequence, int framesBack) {
        double own = ownTimeline(groupSequence);
        return Double.isNaN(own) ? 0.0f : animation().peakLevel(own, framesBack);
    }

    /** An immutable handle — readers on other threads see components that were valid together. */
    protected FacingVector facingSnapshot() {
        return facing;
    }

    public double getFacingX() { return facing.x(); }

    public double getFacingY() { return facing.y(); }

    public double getFacingZ() { return facing.z(); }

    /**
     * Declared acoustics win over the block's path. An air block leaves the stream unresolved, so
     * resolution is retried on the next tick.
     */
    private void resolveAcoustics() {
        if (!this.resolvedBlockType && class_310.method_1551().field_1687 != null) {
            if (tryDeclaredAcoustics()) {
                return;
            }
            class_2680 state = class_310.method_1551().field_1687.method_8320(pos);
            if (!state.method_26215()) {
                String path = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
                this.acoustics = SpeakerAcoustics.forBlockPath(path);
                dsp.setType(acoustics.getFilterType(), acoustics.getFilterFrequency(), 0.707f);
                this.resolvedBlockType = true;
            }
        }
    }

    /**
     * Applies the acoustics the receiver saw declared for this speaker. Returns true when
     * they were declared, otherwise whether acoustics were already resolved.
     */
    private boolean tryDeclaredAcoustics() {
        // With nothing declared, this returns whether acoustics were already resolved. getDsp then
        // treats only a never-resolved stream as unfiltered.
        ClientAudioReceiver receiver = owner;
        if (receiver == null) {
            return resolvedBlockType;
        }
        SpeakerAcoustics declared = receiver.declaredAcoustics.get(pos);
        if (declared == null) {
            return resolvedBlockType;
        }
        applyAcoustics(declared);
        return true;
    }

    /** Runs an animation-only trace through the render gate. */
    boolean traceVirtualFrame(Runnable renderer) {
        return renderGate.renderVirtual(renderer);
    }

    /** Renders a real audio frame through the render gate. */
    <T> T renderAudioFrame(Supplier<T> renderer) {
        return renderGate.renderAudio(renderer);
    }

    /** Whether the render gate is owned by the audio line. */
    public boolean isPumped() {
        return renderGate.isAudioOwned();
    }

    /**
     * Frames handed out while the resolved acoustics disagreed with the acoustics observed
     * from the block.
     */
    public int getWrongFilterFrames() {
        return wrongFilterFrames.get();
    }

    /**
     * The filter for this frame. Also applies declared acoustics and audits whether the
     * filter in use is unresolved or disagrees with the block.
     */
    public AudioDSP getDsp() {
        // Called once per frame handed out. A frame is unfiltered when nothing has been declared
        // or resolved. Such frames are not tallied per acoustics, so they never count as wrong
        // later.
        boolean nullContext = !tryDeclaredAcoustics();
        boolean wrong = false;
        // The check of blockTruth and the tally share a lock with the settling in method_16896.
        // Without it, a frame could be added to a tally that has already been summed and zeroed,
        // and that frame would be lost.
        synchronized (filterAuditLock) {
            if (!nullContext && blockTruth == null) {
                // Block not observed yet: tally per acoustics, judged once it is.
                framesBeforeBlockTruth[acoustics.ordinal()]++;
            } else if (blockTruth != null && acoustics != blockTruth) {
                wrong = true;
            }
        }
        if (wrong) {
            wrongFilterFrames.incrementAndGet();
        }
        if (nullContext) {
            unfilteredFrames.incrementAndGet();
        }
        ClientAudioReceiver receiver = owner;
        if (receiver != null) {
            receiver.recordFilterFrame(nullContext, wrong);
        }
        return dsp;
    }

    /** Frames handed out before any acoustics were resolved. */
    public int getUnfilteredFrames() {
        return unfilteredFrames.get();
    }

    /**
     * Per-tick update: records the block's true acoustics, resolves acoustics and mirrors the
     * speaker block's channel mode, delay, volume, range and facing.
     */
    @Override
    public void method_16896() {
        // Without a world, nothing is updated, including the block audit.
        if (class_310.method_1551().field_1687 == null) return;

        class_2680 state = class_310.method_1551().field_1687.method_8320(pos);

        // The unlocked null check skips the lock on every later tick. The check is repeated under
        // the lock because getDsp may be running on another thread. Example: tallies of MAIN 40
        // and another acoustics 10, with MAIN observed, add 10 wrong frames.
        if (blockTruth == null && !state.method_26215()) {
            // The first observation of the block fixes its true acoustics.
            SpeakerAcoustics observed = SpeakerAcoustics.forBlockPath(
                    class_7923.field_41175.method_10221(state.method_26204()).method_12832());
            int earlierWrong = 0;
            synchronized (filterAuditLock) {
                if (blockTruth == null) {
                    blockTruth = observed;
                    // Frames handed out earlier with other acoustics count as wrong.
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
                ClientAudioReceiver receiver = owner;
                if (receiver != null) {
                    receiver.recordWrongFilterFrames(earlierWrong);
                }
            }
        }
        // For an air block, delay, volume, range and facing keep their last values.
        if (state.method_26215()) return;

        resolveAcoustics();

        class_2586 be = class_310.method_1551().field_1687.method_8321(pos);
        if (be instanceof SpeakerBlockEntity speaker) {
            channelMode = speaker.getChannelMode();

            int wantedDelay = speaker.getDelayFrames();
            if (RigStaging.fault("client-start-delay")) wantedDelay += 25;
            // Staged fault: the delay alternates every two seconds.
            if (RigStaging.fault("client-drift") && (System.nanoTime() / 2_000_000_000L) % 2 == 0) wantedDelay += 15;
            // && binds tighter than ||, so "lowering-not-mirrored" applies only when the delay
            // would drop.
            if (RigStaging.fault("delay-not-mirrored") || wantedDelay < this.delayFrames && RigStaging.fault("lowering-not-mirrored")) {
                wantedDelay = this.delayFrames;
            }
            this.delayFrames = wantedDelay;
            this.volumePercent = speaker.getVolumePercent();

            // Only sets the flag. Nothing here clears it.
            if (speaker.getRange() != resolvedRange) {
                this.needsRestart = true;
            }

            // The sixteen rotation steps are 22.5° apart, e.g. 4 gives 90°.
            int rotation16 = state.method_11654(AbstractSpeakerBlock.ROTATION);
            float baseYaw = rotation16 * 360f / 16f;
            float yaw = baseYaw - speaker.getYawOffset();
            float pitch = speaker.getPitch();

            float yawRad = (float) Math.toRadians(yaw);
            float pitchRad = (float) Math.toRadians(pitch);
            double cosPitch = Math.cos(pitchRad);
            // A unit vector, because cos²(pitch) + sin²(pitch) = 1. Yaw 0 with pitch 0 gives (0,
            // 0, -1), and yaw 90 gives (-1, 0, 0). A new record is built so readers never mix
            // components from two ticks.
            this.facing = new FacingVector(
                    -Math.sin(yawRad) * cosPitch,
                    Math.sin(pitchRad),
                    -Math.cos(yawRad) * cosPitch
            );
        }
    }
}
