/*
 * Server-side block entity for a party box that is both the audio receiver and its only speaker.
 * It holds the playback state (track, position, queue, volume, loop mode, shuffle, lock, owner,
 * levelling, sound language), writes it through SaveView, and sends a block update to clients when
 * a synced setting changes. The static tick runs only on the server: on the first tick after load
 * it recreates the player if a track or queue was saved, then it syncs scheduler metadata every 20
 * ticks and writes scheduler state back into this entity every 100 ticks.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.video.SubtitleChoice;
import com.callaza.soundstage.registry.ModBlockEntities;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class PartyBoxBlockEntity extends SpeakerBlockEntity implements IAudioReceiver {
	private String currentTrackData = "";
	private long currentTrackPosition = 0;
	private final List<String> queueData = new ArrayList<>();
	private int volume = DEFAULT_VOLUME;
	private int loopMode = 0;
	private boolean shuffle = false;
	private boolean isLocked = false;
	private boolean levelling = false;
	private UUID ownerUUID = null;
	/**
	 * Never saved, so every newly loaded instance starts false and the restore step in tick runs
	 * once per load.
	 */
	private boolean stateRestored = false;
	
	public PartyBoxBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get(), pos, state);
	}
	
	/** The party box defaults to a black wool grille. */
	@Override
	protected SpeakerFinish defaultFinish() {
		return SpeakerFinish.DEFAULT.withGrille(Blocks.WOOL.black());
	}
	
	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		save(SaveView.writer(output));
	}
	
	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		load(SaveView.reader(input));
	}
	
	private void save(SaveView.Writer out) {
		out.putInt("volume", volume);
		out.putInt("loopMode", loopMode);
		out.putBoolean("shuffle", shuffle);
		out.putString("currentTrackData", currentTrackData);
		out.putLong("currentTrackPosition", currentTrackPosition);
		out.putStringList("queueData", queueData);
		if (ownerUUID != null) out.putUuid("ownerUUID", ownerUUID);
		out.putBoolean("isLocked", isLocked);
		out.putBoolean("levelLoudness", levelling);
		AudioLanguageField.save(out, audioLanguage);
	}
	
	private void load(SaveView.Reader in) {
		// Clamped on load as in setVolume, so a stored 500 comes back as 200.
		volume = Mth.clamp(in.getInt("volume", DEFAULT_VOLUME), MIN_VOLUME, MAX_VOLUME);
		loopMode = in.getInt("loopMode", 0);
		shuffle = in.getBoolean("shuffle", false);
		currentTrackData = in.getString("currentTrackData", "");
		currentTrackPosition = in.getLong("currentTrackPosition", 0);
		// Cleared before refilling so loading into an existing instance replaces the queue instead
		// of appending to it.
		queueData.clear();
		queueData.addAll(in.getStringList("queueData"));
		ownerUUID = in.getUuid("ownerUUID");
		isLocked = in.getBoolean("isLocked", false);
		levelling = in.getBoolean("levelLoudness", false);
		// Read through the shared field so the empty string written for "none chosen" is
		// normalized the same way setAudioLanguage normalizes.
		audioLanguage = AudioLanguageField.load(in);
	}
	
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = super.getUpdateTag(registries);
		// Strip queueData and currentTrackData from client sync
		tag.remove("queueData");
		tag.remove("currentTrackData");
		return tag;
	}
	
	@Override
	public String getCurrentTrackData() {
		return currentTrackData;
	}
	
	@Override
	public void setCurrentTrackData(String currentTrackData) {
		this.currentTrackData = currentTrackData;
		setChanged();
	}
	
	@Override
	public net.minecraft.core.BlockPos getReceiverPos() {
		return getBlockPos();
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
	
	@Override
	public List<String> getQueueData() {
		// Returns the live list, so edits made by callers change what is saved but do not call
		// setChanged themselves.
		return queueData;
	}
	
	@Override
	public void setQueueData(List<String> urls) {
		queueData.clear();
		queueData.addAll(urls);
		setChanged();
	}
	
	@Override
	public int getVolume() {
		return volume;
	}
	
	@Override
	public void setVolume(int volume) {
		// Out-of-range input is clamped, so -10 becomes 0 and 250 becomes 200; an unchanged result
		// returns early and sends nothing.
		int clamped = Mth.clamp(volume, MIN_VOLUME, MAX_VOLUME);
		if (this.volume == clamped) return;
		this.volume = clamped;
		setChanged();
		syncToClients();
	}
	
	@Override
	public int getLoopMode() {
		return loopMode;
	}
	
	@Override
	public void setLoopMode(int loopMode) {
		if (this.loopMode == loopMode) return;
		this.loopMode = loopMode;
		setChanged();
		syncToClients();
	}
	
	@Override
	public boolean isShuffle() {
		return shuffle;
	}
	
	@Override
	public void setShuffle(boolean shuffle) {
		if (this.shuffle == shuffle) return;
		this.shuffle = shuffle;
		setChanged();
		syncToClients();
	}
	
	@Override
	public boolean isLevelling() {
		return levelling;
	}
	
	/** Not saved. */
	private final transient SubtitleChoice.Memory audioChoices = new SubtitleChoice.Memory();
	/** Persisted: the preferred sound language of this block. */
	private volatile String audioLanguage;
	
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
		// The stored value is compared after normalizing, so a language that normalizes to the
		// current tag neither dirties the entity nor syncs it.
		String tag = AudioChoice.languageTag(language);
		if (Objects.equals(audioLanguage, tag)) return;
		audioLanguage = tag;
		setChanged();
		syncToClients();
	}
	
	@Override
	public void setLevelling(boolean levelling) {
		if (this.levelling == levelling) return;
		this.levelling = levelling;
		setChanged();
		syncToClients();
	}
	
	@Override
	public void setPlaying(boolean playing) {
		// Checked before calling super so repeated calls with the same value send no block update.
		if (this.isPlaying() == playing) return;
		super.setPlaying(playing);
		syncToClients();
	}
	
	private void syncToClients() {
		if (level != null && !level.isClientSide()) {
			// Flag 2 tells the level to send the block change to clients; on the client side
			// nothing is sent.
			level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2);
		}
	}
	
	@Override
	public List<BlockPos> getSpeakers() {
		// This box is its own speaker, so the list holds only its own position.
		return Collections.singletonList(getBlockPos());
	}
	
	@Override
	public void setRemoved() {
		super.setRemoved();
		if (level != null && !level.isClientSide()) {
			// The cast is valid because the client-side case is excluded above; this drops the
			// block's player when the entity is removed.
			AudioManagerState.removePlayer(getBlockPos(), (ServerLevel) level);
		}
	}
	
	@Override
	public boolean isLocked() {
		return isLocked;
	}
	
	@Override
	public void setLocked(boolean locked) {
		if (this.isLocked == locked) return;
		this.isLocked = locked;
		setChanged();
		syncToClients();
	}
	
	@Nullable
	@Override
	public UUID getOwnerUUID() {
		return ownerUUID;
	}
	
	@Override
	public void setOwnerUUID(@Nullable UUID uuid) {
		this.ownerUUID = uuid;
		setChanged();
	}
	
	public static void tick(Level level, BlockPos pos, BlockState state, PartyBoxBlockEntity be) {
		if (!level.isClientSide()) {
			// First tick after load: create the player only if there is saved playback state
			if (!be.stateRestored) {
				be.stateRestored = true;
				// The saved state counts as present when either a track or a queued entry exists.
				boolean hasState = !be.currentTrackData.isEmpty() || !be.queueData.isEmpty();
				if (hasState) {
					AudioManager.get().getOrCreatePlayer(pos, (ServerLevel) level);
				} else if (be.isPlaying())
					be.setPlaying(false);
			}
			
			// At the normal 20 ticks per second this runs once a second, and only when a scheduler
			// exists for this position.
			if (level.getGameTime() % 20 == 0) {
				TrackScheduler scheduler = AudioManager.get().getScheduler(pos, (ServerLevel) level);
				if (scheduler != null) scheduler.syncMetadata();
			}
			
			// Periodic persistence so data survives server restart
			if (level.getGameTime() % 100 == 0) { // Every 5 seconds
				TrackScheduler scheduler = AudioManager.get().getScheduler(pos, (ServerLevel) level);
				// Copies the scheduler's current state back into this entity so the next world
				// save stores up-to-date playback data.
				if (scheduler != null) scheduler.persistToReceiver();
			}
		}
	}
}
