/*
 * Stores one receiver's playback settings, queue, owner and lock, picture and levelling flags,
 * finish, and the positions of its linked speakers and screens. save and load cover every
 * persisted field. getUpdateTag sends clients a smaller set that leaves out the track data,
 * position and queue. Most setters skip unchanged values, then mark the entity dirty and push a
 * block update through syncToClients. On the server, tick runs work keyed to the absolute game
 * time: audience reports, pruning, rebuilding the player on the first tick, metadata sync,
 * checkpoints and link checks. setRemoved releases client render and decoder state, or the
 * server's audience and player.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.SpeakerAudience;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.audio.video.ScreenDisplays;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.render.StaticMesh;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.PictureStepMemory;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.registry.ModBlockEntities;
import com.callaza.soundstage.registry.ModComponents;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponentGetter;

import org.jetbrains.annotations.Nullable;

public class ReceiverBlockEntity extends BlockEntity implements IAudioReceiver {

    /**
     * Closed in setRemoved when the entity is removed on the client side.
     */
    public final transient StaticMesh renderCache = new StaticMesh();

    private String url = "";
    private boolean isPlaying = false;
    /**
     * Kept within 0 to 200 by both setVolume and load.
     */
    private int volume = 50;
    /**
     * Stored as a raw int with no range check, either when set or when loaded.
     */
    private int loopMode = 0;
    private boolean shuffle = false;
    /**
     * Track data and position are saved with the world but never put in the update tag, so their
     * setters mark the entity dirty without syncing.
     */
    private String currentTrackData = "";
    private long currentTrackPosition = 0L;
    private final List<String> queueData = new ArrayList<>();
    /**
     * Starts false on each new instance and is set by the first server tick, so the player rebuild
     * in tick runs once per instance.
     */
    private boolean stateRestored = false;
    /**
     * Copy-on-write lists let tick iterate a snapshot while callers of getSpeakers or getScreens
     * add or remove entries directly.
     */
    private final List<BlockPos> speakers = new CopyOnWriteArrayList<>();
    private final List<BlockPos> screens = new CopyOnWriteArrayList<>();
    /**
     * Null means no owner. In that case the key is left out of both the saved tag and the update
     * tag.
     */
    private UUID ownerUUID = null;
    private boolean isLocked = false;
    private boolean pictureEnabled = true;
    /**
     * Saved and synced under the key "levelLoudness", not under the field name.
     */
    private boolean levelling = false;
    private SpeakerFinish finish = SpeakerFinish.DEFAULT;

    // Per-controller subtitle selection. Transient, not persisted.
    private final transient SubtitleChoice.Memory subtitleChoices = new SubtitleChoice.Memory();
    // The picker language last reported for this controller.
    // Transient runtime state, not persisted.
    private transient volatile String controllerLanguage;
    /** Not saved. */
    private final transient SubtitleChoice.Memory audioChoices = new SubtitleChoice.Memory();
    /** Persisted: the preferred sound language of this block. */
    private volatile String audioLanguage;
    /** Not saved: the height the picture was last sent at. */
    private final transient PictureStepMemory pictureSteps = new PictureStepMemory();

    public ReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RECEIVER_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        save(view);
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        load(view);
    }

    /**
     * Writes the complete persisted state. getUpdateTag repeats most of these keys, so a renamed
     * key has to change in both places.
     */
    private void save(ValueOutput view) {
        SaveView.Writer out = SaveView.writer(view);
        finish.save(out);
        out.putString("url", url);
        out.putBoolean("isPlaying", isPlaying);
        // Fault hook: suppress volume save so the receiver resets
        // to its default (50) on world reload.
        if (!RigStaging.fault("drop-field")) out.putInt("volume", volume);
        out.putInt("loopMode", loopMode);
        out.putBoolean("shuffle", shuffle);
        out.putString("currentTrackData", currentTrackData);
        out.putLong("currentTrackPosition", currentTrackPosition);
        out.putStringList("queueData", queueData);
        if (ownerUUID != null) out.putUuid("ownerUUID", ownerUUID);
        out.putBoolean("isLocked", isLocked);
        out.putBoolean("pictureEnabled", pictureEnabled);
        out.putBoolean("levelLoudness", levelling);
        // Goes through AudioLanguageField both here and in getUpdateTag, so the saved tag and the
        // synced tag share one format.
        AudioLanguageField.save(out, audioLanguage);

        // Packs each position with BlockPos.asLong in list order. load decodes them with
        // BlockPos.of in the same order.
        long[] speakerPosLongs = new long[speakers.size()];
        for (int i = 0; i < speakers.size(); i++) speakerPosLongs[i] = speakers.get(i).asLong();
        out.putLongArray("speakers", speakerPosLongs);

        // Save screens
        long[] screenPosLongs = new long[screens.size()];
        for (int i = 0; i < screens.size(); i++) screenPosLongs[i] = screens.get(i).asLong();
        out.putLongArray("screens", screenPosLongs);
    }

    /**
     * Each default matches the field's initial value, so a missing key loads the same value a
     * freshly placed block starts with.
     */
    private void load(ValueInput view) {
        SaveView.Reader in = SaveView.reader(view);
        finish = SpeakerFinish.load(in, SpeakerFinish.DEFAULT);
        url = in.getString("url", "");
        isPlaying = in.getBoolean("isPlaying", false);
        // Clamps the saved volume: 250 loads as 200 and -5 loads as 0.
        volume = Mth.clamp(in.getInt("volume", 50), 0, 200);
        loopMode = in.getInt("loopMode", 0);
        shuffle = in.getBoolean("shuffle", false);
        currentTrackData = in.getString("currentTrackData", "");
        currentTrackPosition = in.getLong("currentTrackPosition", 0L);
        // Clears the list before adding, so a reload replaces the old queue instead of appending
        // to it.
        queueData.clear();
        queueData.addAll(in.getStringList("queueData"));
        ownerUUID = in.getUuid("ownerUUID");
        isLocked = in.getBoolean("isLocked", false);
        pictureEnabled = in.getBoolean("pictureEnabled", true);
        levelling = in.getBoolean("levelLoudness", false);
        audioLanguage = AudioLanguageField.load(in);

        // Clears the speaker and screen lists before refilling them, for the same reason as the
        // queue.
        speakers.clear();
        for (long pos : in.getLongArray("speakers")) speakers.add(BlockPos.of(pos));

        screens.clear();
        for (long pos : in.getLongArray("screens")) screens.add(BlockPos.of(pos));
    }

    // IAudioReceiver Interface implementation
    public String getUrl() { return url; }

    /**
     * Objects.equals also accepts null. An equal value returns early, with no dirty mark and no
     * packet, and the other guarded setters below follow the same pattern.
     */
    public void setUrl(String url) {
        if (Objects.equals(this.url, url)) return;
        this.url = url;
        setChanged();
        syncToClients();
    }

    @Override
    public boolean isPlaying() { return isPlaying; }

    @Override
    public void setPlaying(boolean playing) {
        if (isPlaying == playing) return;
        isPlaying = playing;
        setChanged();
        syncToClients();
    }

    @Override
    public int getVolume() { return volume; }

    @Override
    public void setVolume(int volume) {
        // Clamps before comparing: setVolume(300) stores 200, and a second call with 300 finds 200
        // already stored and does nothing.
        int clamped = Mth.clamp(volume, 0, 200);
        if (this.volume == clamped) return;
        this.volume = clamped;
        setChanged();
        syncToClients();
    }

    @Override
    public int getLoopMode() { return loopMode; }

    @Override
    public void setLoopMode(int loopMode) {
        if (this.loopMode == loopMode) return;
        this.loopMode = loopMode;
        setChanged();
        syncToClients();
    }

    @Override
    public boolean isShuffle() { return shuffle; }

    @Override
    public void setShuffle(boolean shuffle) {
        if (this.shuffle == shuffle) return;
        this.shuffle = shuffle;
        setChanged();
        syncToClients();
    }

    @Override
    public String getCurrentTrackData() { return currentTrackData; }

    /**
     * Not guarded by an equality check, so every call marks the entity dirty even when the value
     * is the same.
     */
    @Override
    public void setCurrentTrackData(String currentTrackData) {
        this.currentTrackData = currentTrackData;
        setChanged();
    }

    @Override
    public long getCurrentTrackPosition() {
        return currentTrackPosition;
    }

    @Override
    public void setCurrentTrackPosition(long currentTrackPosition) {
        this.currentTrackPosition = currentTrackPosition;
        setChanged();
    }

    /**
     * Returns the live list, so a caller's edits skip setChanged.
     */
    @Override
    public List<String> getQueueData() { return queueData; }

    @Override
    public void setQueueData(List<String> data) {
        queueData.clear();
        queueData.addAll(data);
        setChanged();
    }

    /**
     * Returns the live list. ScreenBlock.setPlacedBy adds to getScreens directly and then marks
     * and updates the receiver itself.
     */
    @Override
    public List<BlockPos> getSpeakers() { return speakers; }

    public List<BlockPos> getScreens() { return screens; }

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    /**
     * Marks the entity dirty but does not sync, although ownerUUID is in the update tag. Clients
     * see the new owner only at the next block update.
     */
    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    // --- subtitle/caption selection state ---

    public SubtitleChoice.Memory subtitleChoices() {
        return subtitleChoices;
    }

    @Override
    public SubtitleChoice.Memory audioChoices() {
        return audioChoices;
    }

    @Override
    public String audioLanguage() {
        return audioLanguage;
    }

    @Override
    public void setAudioLanguage(String language) {
        // Normalises with AudioChoice.languageTag before comparing, so the stored value is always
        // a languageTag result and a call that normalises to the current tag is ignored.
        String tag = AudioChoice.languageTag(language);
        if (Objects.equals(audioLanguage, tag)) return;
        audioLanguage = tag;
        setChanged();
        syncToClients();
    }

    public PictureStepMemory pictureSteps() {
        return pictureSteps;
    }

    public String controllerLanguage() {
        return controllerLanguage;
    }

    /**
     * Only updates the volatile field. There is no dirty mark and no sync, which fits its
     * transient state.
     */
    public void setControllerLanguage(String language) {
        controllerLanguage = language;
    }

    @Override
    public boolean isPictureEnabled() { return pictureEnabled; }

    @Override
    public void setPictureEnabled(boolean pictureEnabled) {
        if (this.pictureEnabled == pictureEnabled) return;
        this.pictureEnabled = pictureEnabled;
        setChanged();
        syncToClients();
    }

    @Override
    public boolean isLevelling() { return levelling; }

    @Override
    public void setLevelling(boolean levelling) {
        if (this.levelling == levelling) return;
        this.levelling = levelling;
        setChanged();
        syncToClients();
    }

    public SpeakerFinish getFinish() { return finish; }

    public void setFinish(SpeakerFinish finish) {
        if (this.finish.equals(finish)) return;
        this.finish = finish;
        setChanged();
        syncToClients();
    }

    /** Adopt the finish when placed from an item that carries one. */
    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        // When the placing item carries no finish component, the finish already set is kept.
        super.applyImplicitComponents(input);
        SpeakerFinish stored = input.get(ModComponents.SPEAKER_FINISH.get());
        if (stored != null) finish = stored;
    }

    /** Carry the finish onto the item components. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        components.set(ModComponents.SPEAKER_FINISH.get(), finish);
    }

    /** The finish travels as a component, so strip its saved keys from the tag. */
    @Override
    public void removeComponentsFromTag(ValueOutput view) {
        super.removeComponentsFromTag(view);
        view.discard("casing");
        view.discard("grille");
    }

    @Override
    public void setLocked(boolean locked) {
        if (this.isLocked == locked) return;
        this.isLocked = locked;
        setChanged();
        syncToClients();
    }

    // Sync Logic
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /**
     * Builds the client view. Track data, track position and queue are left out, while the link
     * lists and the owner are included.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registry) {
        CompoundTag nbt = new CompoundTag();
        SaveView.Writer view = SaveView.writer(nbt);
        view.putString("url", url);
        view.putBoolean("isPlaying", isPlaying);
        view.putInt("volume", volume);
        view.putInt("loopMode", loopMode);
        view.putBoolean("shuffle", shuffle);
        view.putBoolean("isLocked", isLocked);
        view.putBoolean("pictureEnabled", pictureEnabled);
        view.putBoolean("levelLoudness", levelling);
        AudioLanguageField.save(view, audioLanguage);
        finish.save(view);
        if (ownerUUID != null) view.putUuid("ownerUUID", ownerUUID);
        long[] speakerPosLongs = new long[speakers.size()];
        for (int i = 0; i < speakers.size(); i++) speakerPosLongs[i] = speakers.get(i).asLong();
        view.putLongArray("speakers", speakerPosLongs);
        long[] screenPosLongs = new long[screens.size()];
        for (int i = 0; i < screens.size(); i++) screenPosLongs[i] = screens.get(i).asLong();
        view.putLongArray("screens", screenPosLongs);
        return nbt;
    }

    /**
     * Does nothing on the client or while level is still unset, for example during load. Flag 2
     * sends the update to clients without notifying neighbours.
     */
    private void syncToClients() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Radius, in blocks, within which players count as the block meter's
     * audience for this receiver.
     */
    public static final int METER_AUDIENCE_RANGE = 64;

    /**
     * Measures distance from the block centre with a strict less-than against 64 squared, which is
     * 4096. A player exactly 64 blocks away is therefore excluded.
     */
    private void publishMeterAudience(ServerLevel level, BlockPos pos) {
        double rangeSqr = (double) METER_AUDIENCE_RANGE * METER_AUDIENCE_RANGE;
        List<ServerPlayer> listeners = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < rangeSqr) {
                listeners.add(p);
            }
        }
        SpeakerAudience.publish(level, pos, listeners);
    }

    /**
     * The modulo checks use the absolute game time, so every receiver does each job on the same
     * ticks. At a multiple of 200, all five periodic jobs run together.
     */
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide()) return;

        // Report who can hear this receiver for the block meter. Runs
        // even idle so a meter can show silence after the music stops.
        if (level.getGameTime() % 4L == 0L) {
            publishMeterAudience((ServerLevel) level, pos);
        }

        if (level.getGameTime() % 200L == 0L) {
            SpeakerAudience.pruneExpired(level.getGameTime());
            ScreenDisplays.pruneExpired(level.getGameTime());
        }

        // When neither a track nor a queue was saved, a saved isPlaying of true is reset to false,
        // and that reset marks the entity dirty and syncs it.
        if (!stateRestored) {
            stateRestored = true;
            if (!currentTrackData.isEmpty() || !queueData.isEmpty()) {
                // Rebuild the transient player from the saved track and queue.
                AudioManager.get().getOrCreatePlayer(pos, (ServerLevel) level);
            } else if (isPlaying) {
                setPlaying(false);
            }
        }

        // Once every 20 ticks; a null scheduler means no player exists for this position.
        if (level.getGameTime() % 20L == 0L) {
            TrackScheduler sched = AudioManager.get().getScheduler(pos, (ServerLevel) level);
            if (sched != null) sched.syncMetadata();
        }

        // Periodically checkpoint the running scheduler's state into the receiver,
        // so a world save captures the player's live progress.
        if (level.getGameTime() % 100L == 0L) {
            TrackScheduler sched = AudioManager.get().getScheduler(pos, (ServerLevel) level);
            if (sched != null) sched.persistToReceiver();
        }

        if (level.getGameTime() % 40L == 0L) {
            boolean changed = false;

            // Drop loaded positions that no longer link back to this receiver; unloaded ones are kept.
            List<BlockPos> toRemove = new ArrayList<>();
            for (BlockPos sp : speakers) {
                // A position is broken only when its chunk is loaded and it either holds no
                // speaker entity or the speaker points at a different receiver.
                boolean broken = level.isLoaded(sp) && (!(level.getBlockEntity(sp) instanceof SpeakerBlockEntity entity) || !pos.equals(entity.getReceiverPos()));
                if (broken) toRemove.add(sp);
            }
            // Removes after the loop, not during it, so the collection pass reads a stable list.
            if (!toRemove.isEmpty()) { speakers.removeAll(toRemove); changed = true; }

            List<BlockPos> screensToRemove = new ArrayList<>();
            for (BlockPos sp : screens) {
                boolean broken = level.isLoaded(sp) && (!(level.getBlockEntity(sp) instanceof ScreenBlockEntity entity) || !pos.equals(entity.getReceiverPos()));
                if (broken) screensToRemove.add(sp);
            }
            if (!screensToRemove.isEmpty()) { screens.removeAll(screensToRemove); changed = true; }

            if (changed) {
                setChanged();
                // Flag 3 notifies neighbours as well as clients, unlike the flag 2 used by
                // syncToClients.
                level.sendBlockUpdated(pos, state, state, 3);
            }
        }
    }

    /**
     * Each side frees only what it owns: the client frees its decoder entry and mesh, and the
     * server frees its audience record and player.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide()) {
            AudioDecoder.removeReceiver(getBlockPos());
            renderCache.close();
        }
        // Only a server level owns live audio; the server instance removes the real scheduler.
        if (level != null && !level.isClientSide()) {
            SpeakerAudience.forget(level, getBlockPos());
            AudioManagerState.removePlayer(getBlockPos(), (ServerLevel) level);
        }
    }

    /**
     * Runs before removal on both the client and the server whenever level is set, and passes the
     * work to ReceiverBlock.onReceiverRemoved.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null) {
            ReceiverBlock.onReceiverRemoved(level, pos);
        }
    }

}
