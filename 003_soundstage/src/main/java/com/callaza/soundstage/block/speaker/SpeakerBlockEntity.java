package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.render.StaticMesh;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModComponents;

import dev.calbevel.armalib.platform.block.LoadAware;
import dev.calbevel.armalib.platform.block.SaveView;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a speaker's track, receiver link, finish and tuning. Pitch, yaw offset, range, delay and
 * volume are clamped by their setters and again on load.
 */
public class SpeakerBlockEntity extends net.minecraft.class_2586 implements LoadAware {

    /**
     * Not saved. On the client it is closed when the entity is unloaded or removed.
     */
    public final transient StaticMesh renderCache = new StaticMesh();

    // Track data
    @Getter
    private String url = "";

    /**
     * On the server this follows the receiver's scheduler through setPlayingSynced. setPlaying
     * sets it without the change check or the method_8413 call.
     */
    private boolean isPlaying = false;

    /**
     * Null means unlinked. SpeakerDance then treats the speaker as silent, and the save leaves the
     * receiver key out.
     */
    @Nullable
    private net.minecraft.class_2338 receiverPos = null;

    // Controls
    @Getter
    private ChannelMode channelMode = ChannelMode.MONO;
    @Getter
    private float pitch = 0f;
    @Getter
    private float yawOffset = 0f;

    // Hearing range, blocks: spatial audibility reach this speaker is exposed
    // with. Bounded so the ear can't be dialled into an unbounded broadcast.
    public static final int MIN_RANGE = 8;
    public static final int MAX_RANGE = 128;
    public static final int DEFAULT_RANGE = 32;
    @Getter
    private int range = DEFAULT_RANGE;
    // Extra delivery reach, blocks, so the next tick's freshly-audible
    // listeners get nearby speakers before they arrive.
    public static final int RANGE_DELIVERY_MARGIN = 8;
    // The audience is recomputed once every this many ticks, staggered by
    // block position.
    private static final int AUDIENCE_RECHECK_TICKS = 4;

    // Audio delay, milliseconds: this speaker delivers a frame its receiver
    // produced this long ago.
    public static final int MIN_DELAY_MS = 0;
    public static final int MAX_DELAY_MS = 500;
    @Getter
    private int delayMs = 0;

    // Volume, percent: server-authoritative source gain for every listener on
    // this speaker. Defaults full; bounded 0..100.
    public static final int MIN_VOLUME_PERCENT = 0;
    public static final int MAX_VOLUME_PERCENT = 100;
    public static final int DEFAULT_VOLUME_PERCENT = 100;
    @Getter
    private int volumePercent = DEFAULT_VOLUME_PERCENT;

    private SpeakerFinish finish;

    /**
     * Drawn once per instance. The same id is passed to every volume and channel publish and
     * forget.
     */
    private final long settingsPublicationId = SpeakerAudience.nextPublicationId();

    /**
     * Written only by SpeakerDance and never saved. It starts false, so a freshly loaded silent
     * speaker announces no stop.
     */
    transient boolean danceAnnouncing = false;

    public static final float MIN_PITCH = -90f;
    public static final float MAX_PITCH = 90f;
    public static final float MIN_YAW_OFFSET = -180f;
    public static final float MAX_YAW_OFFSET = 180f;

    public SpeakerBlockEntity(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(ModBlockEntities.SPEAKER_BLOCK_ENTITY.get(), pos, state);
        // Both constructors default to the block's first valid mode, so getValidModes must return
        // at least one. Other blocks keep MONO.
        if (state.method_26204() instanceof AbstractSpeakerBlock asb) {
            this.channelMode = asb.getValidModes()[0];
        }
        this.finish = defaultFinish();
    }

    protected SpeakerBlockEntity(net.minecraft.class_2591<?> type, net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(type, pos, state);
        if (state.method_26204() instanceof AbstractSpeakerBlock asb) {
            this.channelMode = asb.getValidModes()[0];
        }
        this.finish = defaultFinish();
    }

    protected SpeakerFinish defaultFinish() {
        return SpeakerFinish.DEFAULT;
    }

    public SpeakerFinish getFinish() {
        return this.finish;
    }

    public void setFinish(SpeakerFinish finish) {
        if (this.finish.equals(finish)) {
            return;
        }
        this.finish = finish;
        this.method_5431();
    }

    @Override
    protected void method_57568(net.minecraft.class_9473 input) {
        super.method_57568(input);
        // Stored settings go through the setters, so they are clamped. A missing component leaves
        // the current value.
        SpeakerFinish stored = input.method_58694(ModComponents.SPEAKER_FINISH.get());
        SpeakerSettings storedSettings = input.method_58694(ModComponents.SPEAKER_SETTINGS.get());
        if (storedSettings != null) {
            applySettings(storedSettings);
        }
        if (stored != null) {
            // Assigned directly, which skips setFinish's equality check and its method_5431 call.
            this.finish = stored;
        }
    }

    @Override
    protected void method_57567(net.minecraft.class_9323.class_9324 components) {
        super.method_57567(components);
        components.method_57840(ModComponents.SPEAKER_FINISH.get(), this.finish);
        components.method_57840(ModComponents.SPEAKER_SETTINGS.get(), settings());
    }

    @Override
    public void method_57569(net.minecraft.class_11372 tag) {
        super.method_57569(tag);
        // The finish is carried by its component, so its duplicate keys are dropped.
        tag.method_71478("casing");
        tag.method_71478("grille");
    }

    @Override
    protected void method_11007(net.minecraft.class_11372 output) {
        super.method_11007(output);
        save(SaveView.writer(output));
    }

    @Override
    protected void method_11014(net.minecraft.class_11368 input) {
        super.method_11014(input);
        load(SaveView.reader(input));
    }

    private void save(SaveView.Writer out) {
        out.putString("url", url);
        out.putBoolean("isPlaying", isPlaying);
        // Written only when linked. Load turns a missing key back into null.
        if (receiverPos != null) out.putLong("receiverPos", receiverPos.method_10063());
        out.putString("channelMode", channelMode.name());
        out.putFloat("pitch", pitch);
        out.putFloat("yawOffset", yawOffset);
        out.putInt("range", range);
        out.putInt("delayMs", delayMs);
        out.putInt("volumePercent", volumePercent);
        finish.save(out);
    }

    private void load(SaveView.Reader in) {
        url = in.getString("url", "");
        isPlaying = in.getBoolean("isPlaying", false);
        Long storedReceiver = in.getLongOrNull("receiverPos");
        receiverPos = storedReceiver == null ? null : net.minecraft.class_2338.method_10092(storedReceiver);
        String storedMode = in.getStringOrNull("channelMode");
        // A missing key keeps the constructor's default. An unknown name becomes MONO.
        if (storedMode != null) {
            try {
                channelMode = ChannelMode.valueOf(storedMode);
            } catch (Exception e) {
                channelMode = ChannelMode.MONO;
            }
        }
        // A missing key reads as 0. Non-finite angles load as 0 and the rest are clamped.
        pitch = boundedAngle(in.getFloat("pitch", 0f), MIN_PITCH, MAX_PITCH);
        yawOffset = boundedAngle(in.getFloat("yawOffset", 0f), MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        // Clamp so a hand-edited save can't yank the speaker below the floor
        // or up past the ceiling of the range tuning.
        range = net.minecraft.class_3532.method_15340(in.getInt("range", DEFAULT_RANGE), MIN_RANGE, MAX_RANGE);
        delayMs = net.minecraft.class_3532.method_15340(in.getInt("delayMs", 0), MIN_DELAY_MS, MAX_DELAY_MS);
        // Clamp the same way so an out-of-range saved value can't make the
        // speaker blare (or silence itself permanently) on load.
        volumePercent = net.minecraft.class_3532.method_15340(
                in.getInt("volumePercent", DEFAULT_VOLUME_PERCENT), MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT);
        // Each finish key falls back separately to defaultFinish when it is missing or
        // unparseable.
        finish = SpeakerFinish.load(in, defaultFinish());
    }

    public void setUrl(String url) {
        this.url = url;
        this.method_5431();
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
        this.method_5431();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    // Syncs the server-computed playing state to clients; only acts when the
    // state actually changes.
    void setPlayingSynced(boolean playing) {
        // An unchanged state returns here. That keeps method_5431 and method_8413 from running on
        // every audience tick.
        if (this.isPlaying == playing) return;
        this.isPlaying = playing;
        this.method_5431();
        if (this.field_11863 != null) {
            net.minecraft.class_2680 state = this.method_11010();
            this.field_11863.method_8413(this.field_11867, state, state, 2);
        }
    }

    @Nullable
    public net.minecraft.class_2338 getReceiverPos() {
        return receiverPos;
    }

    public void setReceiverPos(@Nullable net.minecraft.class_2338 pos) {
        this.receiverPos = pos;
        // Publishing happens only when linking on a server level. Clearing the link publishes
        // nothing here.
        if (pos != null && this.field_11863 instanceof net.minecraft.class_3218 serverLevel) {
            String path = net.minecraft.class_7923.field_41175
                    .method_10221(serverLevel.method_8320(this.field_11867).method_26204())
                    .method_12832();
            SpeakerAudience.publishAcoustics(serverLevel, this.field_11867,
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.publishVolume(serverLevel, this.field_11867,
                    this.settingsPublicationId, this.volumePercent);
            SpeakerAudience.publishChannel(serverLevel, this.field_11867,
                    this.settingsPublicationId, this.channelMode);
        }
        this.method_5431();
    }

    /** Every per-speaker tuning setting as one snapshot. */
    public SpeakerSettings settings() {
        return new SpeakerSettings(channelMode, pitch, yawOffset, range, delayMs, volumePercent);
    }

    /** Applies a whole tuning snapshot at once. */
    public void applySettings(SpeakerSettings settings) {
        // The channel mode is assigned without publishing; the next audience pass in serverTick
        // republishes it. Each setter also calls method_5431, so it runs once per field plus once
        // below.
        this.channelMode = settings.channelMode();
        this.setPitch(settings.pitch());
        this.setYawOffset(settings.yawOffset());
        this.setRange(settings.range());
        this.setDelayMs(settings.delayMs());
        this.setVolumePercent(settings.volumePercent());
        this.method_5431();
    }

    public void setChannelMode(ChannelMode channelMode) {
        this.channelMode = channelMode;
        if (this.field_11863 instanceof net.minecraft.class_3218 serverLevel) {
            SpeakerAudience.publishChannel(serverLevel, this.field_11867,
                    this.settingsPublicationId, channelMode);
        }
        this.method_5431();
    }

    public void setPitch(float pitch) {
        this.pitch = boundedAngle(pitch, MIN_PITCH, MAX_PITCH);
        this.method_5431();
    }

    public void setYawOffset(float yawOffset) {
        this.yawOffset = boundedAngle(yawOffset, MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        this.method_5431();
    }

    private static float boundedAngle(float value, float min, float max) {
        // NaN and infinities become 0, and other values are clamped. For example, pitch 120 gives
        // 90 and yaw -200 gives -180.
        return Float.isFinite(value) ? net.minecraft.class_3532.method_15363(value, min, max) : 0f;
    }

    public void setRange(int range) {
        // For example, 200 stores 128 and 0 stores 8.
        this.range = net.minecraft.class_3532.method_15340(range, MIN_RANGE, MAX_RANGE);
        this.method_5431();
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = net.minecraft.class_3532.method_15340(delayMs, MIN_DELAY_MS, MAX_DELAY_MS);
        this.method_5431();
    }

    public void setVolumePercent(int volumePercent) {
        int clamped = net.minecraft.class_3532.method_15340(
                volumePercent, MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT);
        // The comparison is made after clamping, so setting 150 on a speaker already at 100
        // returns without publishing. The channel is republished with the volume under the same
        // publication id.
        if (this.volumePercent == clamped) return;
        this.volumePercent = clamped;
        if (this.field_11863 instanceof net.minecraft.class_3218 serverLevel) {
            SpeakerAudience.publishVolume(serverLevel, this.field_11867,
                    this.settingsPublicationId, clamped);
            SpeakerAudience.publishChannel(serverLevel, this.field_11867,
                    this.settingsPublicationId, this.channelMode);
        }
        this.method_5431();
    }

    /**
     * Integer division truncates: 50 ms gives 2 frames, 19 ms gives 0, and the 500 ms maximum
     * gives 25.
     */
    public int getDelayFrames() {
        // 20 ms per frame.
        return this.delayMs / 20;
    }

    // Delivers decoded audio to every player within the speaker's configurable
    // reach plus a small delivery margin. Range is read live each tick, so
    // retuning it takes effect immediately.
    public static void serverTick(@NotNull net.minecraft.class_1937 level, @NotNull net.minecraft.class_2338 pos, @NotNull SpeakerBlockEntity speaker) {
        // Only server levels deliver audio. With AUDIENCE_RECHECK_TICKS at 4, each speaker runs
        // this pass on one tick in four, chosen by game time plus its packed position.
        if (!(level instanceof net.minecraft.class_3218 serverLevel)) return;

        // Stagger by position so audience checks of many speakers don't all
        // land on the same tick.
        if (Math.floorMod(level.method_75260() + pos.method_10063(), AUDIENCE_RECHECK_TICKS) != 0) return;

        double reach = RigStaging.fault("range-ignored")
                ? Double.MAX_VALUE
                : speaker.getRange() + RANGE_DELIVERY_MARGIN;
        // Compared squared to avoid a square root. Range 32 plus the 8 margin gives reach 40 and
        // reachSqr 1600.
        double reachSqr = reach * reach;
        java.util.List<net.minecraft.class_3222> listeners = new java.util.ArrayList<>();
        for (net.minecraft.class_3222 player : serverLevel.method_18456()) {
            // Distance is measured to the block centre. A player exactly at reach is left out.
            if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) < reachSqr) {
                listeners.add(player);
            }
        }
        if (RigStaging.fault("sticky-audience")) {
            listeners.addAll(SpeakerAudience.collect(serverLevel, java.util.List.of(pos)));
        }
        String path = net.minecraft.class_7923.field_41175
                .method_10221(serverLevel.method_8320(pos).method_26204()).method_12832();
        SpeakerAudience.publish(serverLevel, pos, listeners,
                com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
        // Volume and channel are republished on every audience pass, not only when they change.
        SpeakerAudience.publishVolume(serverLevel, pos, speaker.settingsPublicationId, speaker.volumePercent);
        SpeakerAudience.publishChannel(serverLevel, pos, speaker.settingsPublicationId, speaker.channelMode);

        // Runs only on audience ticks, so the playing state also syncs only on them.
        // SpeakerDance's 20-tick event slot still fires because 20 is a multiple of
        // AUDIENCE_RECHECK_TICKS, and the two constants must keep that divisibility.
        SpeakerDance.serverTick(serverLevel, pos, speaker);
    }

    // Client side: drives the dance state of entities near a playing speaker.
    public static void clientTick(@NotNull net.minecraft.class_1937 level, @NotNull net.minecraft.class_2338 pos, @NotNull SpeakerBlockEntity speaker) {
        if (!level.method_8608()) return;
        SpeakerDance.clientTick(level, pos, speaker);
    }

    // Called when the block entity is loaded; republishes this speaker's
    // acoustics, volume and channel on the server.
    public void onLoad() {
        // Acoustics, volume and channel are sent as soon as the entity loads instead of waiting
        // for the next audience pass.
        if (this.field_11863 instanceof net.minecraft.class_3218 serverLevel) {
            String path = net.minecraft.class_7923.field_41175
                    .method_10221(this.method_11010().method_26204()).method_12832();
            SpeakerAudience.publishAcoustics(serverLevel, this.field_11867,
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.publishVolume(serverLevel, this.field_11867,
                    this.settingsPublicationId, this.volumePercent);
            SpeakerAudience.publishChannel(serverLevel, this.field_11867,
                    this.settingsPublicationId, this.channelMode);
        }
    }

    @Override
    public void method_11012() {
        // Runs on unload and removal.
        super.method_11012();
        // Client cleanup drops the decoder entry and closes the mesh.
        if (this.field_11863 != null && this.field_11863.method_8608()) {
            AudioDecoder.removeSpeaker(this.method_11016());
            this.renderCache.close();
        }
        // Server cleanup mirrors onLoad and setReceiverPos, forgetting with the same publication
        // id they published with.
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            SpeakerAudience.forget(this.field_11863, this.method_11016());
            String path = net.minecraft.class_7923.field_41175
                    .method_10221(this.method_11010().method_26204()).method_12832();
            SpeakerAudience.forgetAcoustics(this.field_11863, this.method_11016(),
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.forgetVolume(this.field_11863, this.method_11016(),
                    this.settingsPublicationId);
            SpeakerAudience.forgetChannel(this.field_11863, this.method_11016(),
                    this.settingsPublicationId);
        }
    }

    @Nullable
    public net.minecraft.class_2622 getUpdatePacket() {
        return net.minecraft.class_2622.method_38585(this);
    }

    @Override
    public @Nullable net.minecraft.class_2596<net.minecraft.class_2602> method_38235() {
        return getUpdatePacket();
    }

    public @NotNull net.minecraft.class_2487 method_16887(net.minecraft.class_7225.@NotNull class_7874 registries) {
        net.minecraft.class_2487 tag = this.method_58692(registries);
        return tag;
    }

    @Override
    public void method_66473(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super.method_66473(pos, state);
        // Only reached with a level attached.
        if (this.field_11863 != null) {
            AbstractSpeakerBlock.onSpeakerRemoved(this.field_11863, pos);
        }
    }

}
