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
public class SpeakerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements LoadAware {

    /**
     * Not saved. On the client it is closed when the entity is unloaded or removed.
     */
    public final transient StaticMesh renderCache = new StaticMesh();

    // Track data
    @Getter
    private String url = "";

    /**
     * On the server this follows the receiver's scheduler through setPlayingSynced. setPlaying
     * sets it without the change check or the sendBlockUpdated call.
     */
    private boolean isPlaying = false;

    /**
     * Null means unlinked. SpeakerDance then treats the speaker as silent, and the save leaves the
     * receiver key out.
     */
    @Nullable
    private net.minecraft.core.BlockPos receiverPos = null;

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

    public SpeakerBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(ModBlockEntities.SPEAKER_BLOCK_ENTITY.get(), pos, state);
        // Both constructors default to the block's first valid mode, so getValidModes must return
        // at least one. Other blocks keep MONO.
        if (state.getBlock() instanceof AbstractSpeakerBlock asb) {
            this.channelMode = asb.getValidModes()[0];
        }
        this.finish = defaultFinish();
    }

    protected SpeakerBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
        if (state.getBlock() instanceof AbstractSpeakerBlock asb) {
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
        this.setChanged();
    }

    @Override
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentGetter input) {
        super.applyImplicitComponents(input);
        // Stored settings go through the setters, so they are clamped. A missing component leaves
        // the current value.
        SpeakerFinish stored = input.get(ModComponents.SPEAKER_FINISH.get());
        SpeakerSettings storedSettings = input.get(ModComponents.SPEAKER_SETTINGS.get());
        if (storedSettings != null) {
            applySettings(storedSettings);
        }
        if (stored != null) {
            // Assigned directly, which skips setFinish's equality check and its setChanged call.
            this.finish = stored;
        }
    }

    @Override
    protected void collectImplicitComponents(net.minecraft.core.component.DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(ModComponents.SPEAKER_FINISH.get(), this.finish);
        components.set(ModComponents.SPEAKER_SETTINGS.get(), settings());
    }

    @Override
    public void removeComponentsFromTag(net.minecraft.world.level.storage.ValueOutput tag) {
        super.removeComponentsFromTag(tag);
        // The finish is carried by its component, so its duplicate keys are dropped.
        tag.discard("casing");
        tag.discard("grille");
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        save(SaveView.writer(output));
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        load(SaveView.reader(input));
    }

    private void save(SaveView.Writer out) {
        out.putString("url", url);
        out.putBoolean("isPlaying", isPlaying);
        // Written only when linked. Load turns a missing key back into null.
        if (receiverPos != null) out.putLong("receiverPos", receiverPos.asLong());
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
        receiverPos = storedReceiver == null ? null : net.minecraft.core.BlockPos.of(storedReceiver);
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
        range = net.minecraft.util.Mth.clamp(in.getInt("range", DEFAULT_RANGE), MIN_RANGE, MAX_RANGE);
        delayMs = net.minecraft.util.Mth.clamp(in.getInt("delayMs", 0), MIN_DELAY_MS, MAX_DELAY_MS);
        // Clamp the same way so an out-of-range saved value can't make the
        // speaker blare (or silence itself permanently) on load.
        volumePercent = net.minecraft.util.Mth.clamp(
                in.getInt("volumePercent", DEFAULT_VOLUME_PERCENT), MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT);
        // Each finish key falls back separately to defaultFinish when it is missing or
        // unparseable.
        finish = SpeakerFinish.load(in, defaultFinish());
    }

    public void setUrl(String url) {
        this.url = url;
        this.setChanged();
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
        this.setChanged();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    // Syncs the server-computed playing state to clients; only acts when the
    // state actually changes.
    void setPlayingSynced(boolean playing) {
        // An unchanged state returns here. That keeps setChanged and sendBlockUpdated from running on
        // every audience tick.
        if (this.isPlaying == playing) return;
        this.isPlaying = playing;
        this.setChanged();
        if (this.level != null) {
            net.minecraft.world.level.block.state.BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, 2);
        }
    }

    @Nullable
    public net.minecraft.core.BlockPos getReceiverPos() {
        return receiverPos;
    }

    public void setReceiverPos(@Nullable net.minecraft.core.BlockPos pos) {
        this.receiverPos = pos;
        // Publishing happens only when linking on a server level. Clearing the link publishes
        // nothing here.
        if (pos != null && this.level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getKey(serverLevel.getBlockState(this.worldPosition).getBlock())
                    .getPath();
            SpeakerAudience.publishAcoustics(serverLevel, this.worldPosition,
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.publishVolume(serverLevel, this.worldPosition,
                    this.settingsPublicationId, this.volumePercent);
            SpeakerAudience.publishChannel(serverLevel, this.worldPosition,
                    this.settingsPublicationId, this.channelMode);
        }
        this.setChanged();
    }

    /** Every per-speaker tuning setting as one snapshot. */
    public SpeakerSettings settings() {
        return new SpeakerSettings(channelMode, pitch, yawOffset, range, delayMs, volumePercent);
    }

    /** Applies a whole tuning snapshot at once. */
    public void applySettings(SpeakerSettings settings) {
        // The channel mode is assigned without publishing; the next audience pass in serverTick
        // republishes it. Each setter also calls setChanged, so it runs once per field plus once
        // below.
        this.channelMode = settings.channelMode();
        this.setPitch(settings.pitch());
        this.setYawOffset(settings.yawOffset());
        this.setRange(settings.range());
        this.setDelayMs(settings.delayMs());
        this.setVolumePercent(settings.volumePercent());
        this.setChanged();
    }

    public void setChannelMode(ChannelMode channelMode) {
        this.channelMode = channelMode;
        if (this.level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            SpeakerAudience.publishChannel(serverLevel, this.worldPosition,
                    this.settingsPublicationId, channelMode);
        }
        this.setChanged();
    }

    public void setPitch(float pitch) {
        this.pitch = boundedAngle(pitch, MIN_PITCH, MAX_PITCH);
        this.setChanged();
    }

    public void setYawOffset(float yawOffset) {
        this.yawOffset = boundedAngle(yawOffset, MIN_YAW_OFFSET, MAX_YAW_OFFSET);
        this.setChanged();
    }

    private static float boundedAngle(float value, float min, float max) {
        // NaN and infinities become 0, and other values are clamped. For example, pitch 120 gives
        // 90 and yaw -200 gives -180.
        return Float.isFinite(value) ? net.minecraft.util.Mth.clamp(value, min, max) : 0f;
    }

    public void setRange(int range) {
        // For example, 200 stores 128 and 0 stores 8.
        this.range = net.minecraft.util.Mth.clamp(range, MIN_RANGE, MAX_RANGE);
        this.setChanged();
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = net.minecraft.util.Mth.clamp(delayMs, MIN_DELAY_MS, MAX_DELAY_MS);
        this.setChanged();
    }

    public void setVolumePercent(int volumePercent) {
        int clamped = net.minecraft.util.Mth.clamp(
                volumePercent, MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT);
        // The comparison is made after clamping, so setting 150 on a speaker already at 100
        // returns without publishing. The channel is republished with the volume under the same
        // publication id.
        if (this.volumePercent == clamped) return;
        this.volumePercent = clamped;
        if (this.level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            SpeakerAudience.publishVolume(serverLevel, this.worldPosition,
                    this.settingsPublicationId, clamped);
            SpeakerAudience.publishChannel(serverLevel, this.worldPosition,
                    this.settingsPublicationId, this.channelMode);
        }
        this.setChanged();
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
    public static void serverTick(@NotNull net.minecraft.world.level.Level level, @NotNull net.minecraft.core.BlockPos pos, @NotNull SpeakerBlockEntity speaker) {
        // Only server levels deliver audio. With AUDIENCE_RECHECK_TICKS at 4, each speaker runs
        // this pass on one tick in four, chosen by game time plus its packed position.
        if (!(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;

        // Stagger by position so audience checks of many speakers don't all
        // land on the same tick.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), AUDIENCE_RECHECK_TICKS) != 0) return;

        double reach = RigStaging.fault("range-ignored")
                ? Double.MAX_VALUE
                : speaker.getRange() + RANGE_DELIVERY_MARGIN;
        // Compared squared to avoid a square root. Range 32 plus the 8 margin gives reach 40 and
        // reachSqr 1600.
        double reachSqr = reach * reach;
        java.util.List<net.minecraft.server.level.ServerPlayer> listeners = new java.util.ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer player : serverLevel.players()) {
            // Distance is measured to the block centre. A player exactly at reach is left out.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < reachSqr) {
                listeners.add(player);
            }
        }
        if (RigStaging.fault("sticky-audience")) {
            listeners.addAll(SpeakerAudience.collect(serverLevel, java.util.List.of(pos)));
        }
        String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(serverLevel.getBlockState(pos).getBlock()).getPath();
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
    public static void clientTick(@NotNull net.minecraft.world.level.Level level, @NotNull net.minecraft.core.BlockPos pos, @NotNull SpeakerBlockEntity speaker) {
        if (!level.isClientSide()) return;
        SpeakerDance.clientTick(level, pos, speaker);
    }

    // Called when the block entity is loaded; republishes this speaker's
    // acoustics, volume and channel on the server.
    public void onLoad() {
        // Acoustics, volume and channel are sent as soon as the entity loads instead of waiting
        // for the next audience pass.
        if (this.level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getKey(this.getBlockState().getBlock()).getPath();
            SpeakerAudience.publishAcoustics(serverLevel, this.worldPosition,
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.publishVolume(serverLevel, this.worldPosition,
                    this.settingsPublicationId, this.volumePercent);
            SpeakerAudience.publishChannel(serverLevel, this.worldPosition,
                    this.settingsPublicationId, this.channelMode);
        }
    }

    @Override
    public void setRemoved() {
        // Runs on unload and removal.
        super.setRemoved();
        // Client cleanup drops the decoder entry and closes the mesh.
        if (this.level != null && this.level.isClientSide()) {
            AudioDecoder.removeSpeaker(this.getBlockPos());
            this.renderCache.close();
        }
        // Server cleanup mirrors onLoad and setReceiverPos, forgetting with the same publication
        // id they published with.
        if (this.level != null && !this.level.isClientSide()) {
            SpeakerAudience.forget(this.level, this.getBlockPos());
            String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                    .getKey(this.getBlockState().getBlock()).getPath();
            SpeakerAudience.forgetAcoustics(this.level, this.getBlockPos(),
                    com.callaza.soundstage.core.SpeakerAcoustics.forBlockPath(path));
            SpeakerAudience.forgetVolume(this.level, this.getBlockPos(),
                    this.settingsPublicationId);
            SpeakerAudience.forgetChannel(this.level, this.getBlockPos(),
                    this.settingsPublicationId);
        }
    }

    @Nullable
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }


    public @NotNull net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.@NotNull Provider registries) {
        net.minecraft.nbt.CompoundTag tag = this.saveCustomOnly(registries);
        return tag;
    }

    @Override
    public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only reached with a level attached.
        if (this.level != null) {
            AbstractSpeakerBlock.onSpeakerRemoved(this.level, pos);
        }
    }

}
