/*
 * Keeps a complete player's receiver state (current track and position, queue, volume, loop mode,
 * shuffle, lock, owner and loudness levelling) on a speaker block entity, stores it next to the
 * speaker's own saved data, and drives an audio player at its own position. Every setter stores
 * its value and calls method_5431; the volume, loop, shuffle, levelling, lock and playing setters
 * also return early on an unchanged value and push the block through syncToClients. The static
 * tick runs only where method_8608 is false. On its first call per instance it either clears the
 * playing flag or asks AudioManager for a player, then it periodically syncs metadata and writes
 * the scheduler's state back. method_11012 drops the audio player registered for this position.
 */
package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.registry.ModBlockEntities;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/** The Party Box — a speaker that doesn't tilt. Unlike {@link SpeakerBlockEntity}
 *  it also carries its own receiver state (track / queue / volume / loop / shuffle), so one
 *  Party Box is a complete little player.
 */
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
	 * Never saved or loaded, so every newly created or reloaded instance runs the restore branch
	 * of tick exactly once.
	 */
	private boolean stateRestored = false;

	public PartyBoxBlockEntity(class_2338 pos, class_2680 state) {
		super(ModBlockEntities.PARTY_BOX_BLOCK_ENTITY.get(), pos, state);
	}

	@Override
	protected SpeakerFinish defaultFinish() {
		// Same as SpeakerFinish.DEFAULT except for the grille block.
		return SpeakerFinish.DEFAULT.withGrille(class_2246.field_10146);
	}

	// region Serialization

	@Override
	protected void method_11007(class_11372 output) {
		// The superclass writes the speaker fields first; the receiver fields follow under their
		// own keys, which must match those read in load.
		super.method_11007(output);
		save(SaveView.writer(output));
	}

	@Override
	protected void method_11014(class_11368 input) {
		super.method_11014(input);
		load(SaveView.reader(input));
	}

	/**
	 * The owner is written only when set, and levelling is stored under "levelLoudness", not under
	 * its field name.
	 */
	private void save(SaveView.Writer out) {
		out.putInt("volume", this.volume);
		out.putInt("loopMode", this.loopMode);
		out.putBoolean("shuffle", this.shuffle);
		out.putString("currentTrackData", this.currentTrackData);
		out.putLong("currentTrackPosition", this.currentTrackPosition);
		out.putStringList("queueData", this.queueData);
		if (this.ownerUUID != null) {
			out.putUuid("ownerUUID", this.ownerUUID);
		}
		out.putBoolean("isLocked", this.isLocked);
		out.putBoolean("levelLoudness", this.levelling);
	}

	private void load(SaveView.Reader in) {
		// Out-of-range stored volumes are clamped, e.g. 350 loads as 200 and -5 as 0; a missing
		// key gives DEFAULT_VOLUME (50).
		this.volume = class_3532.method_15340(in.getInt("volume", DEFAULT_VOLUME), MIN_VOLUME, MAX_VOLUME);
		this.loopMode = in.getInt("loopMode", 0);
		this.shuffle = in.getBoolean("shuffle", false);
		this.currentTrackData = in.getString("currentTrackData", "");
		this.currentTrackPosition = in.getLong("currentTrackPosition", 0);
		// queueData is a final, reused list, so it is cleared first; without that a second load
		// would append to the queue already held.
		this.queueData.clear();
		this.queueData.addAll(in.getStringList("queueData"));
		this.ownerUUID = in.getUuid("ownerUUID");
		this.isLocked = in.getBoolean("isLocked", false);
		this.levelling = in.getBoolean("levelLoudness", false);
	}

	/**
	 * Takes the superclass tag and removes the queue and current-track entries, so this tag never
	 * carries them even though save writes both.
	 */
	@Override public class_2487 method_16887(class_7225.class_7874 registries) {
		class_2487 tag = super.method_16887(registries);
		tag.method_10551("queueData");
		tag.method_10551("currentTrackData");
		return tag;
	}

	// endregion

	@Override public String getCurrentTrackData() { return currentTrackData; }
	@Override public void setCurrentTrackData(String currentTrackData) { this.currentTrackData = currentTrackData; this.method_5431(); }

	@Override public class_2338 getReceiverPos() { return this.method_11016(); }

	@Override public long getCurrentTrackPosition() { return this.currentTrackPosition; }
	@Override public void setCurrentTrackPosition(long currentTrackPosition) { this.currentTrackPosition = currentTrackPosition; this.method_5431(); }

	/**
	 * Returns the live list, not a copy; edits made through it skip method_5431.
	 */
	@Override public List<String> getQueueData() { return this.queueData; }
	/**
	 * Copies the given entries into the owned list after clearing it, so passing getQueueData()
	 * itself leaves the queue empty.
	 */
	@Override public void setQueueData(List<String> urls) { this.queueData.clear(); this.queueData.addAll(urls); this.method_5431(); }

	@Override public int getVolume() { return this.volume; }
	@Override public void setVolume(int volume) {
		// E.g. setVolume(250) stores 200; a second setVolume(250) then finds 200 already stored
		// and returns without marking or syncing.
		int clamped = class_3532.method_15340(volume, MIN_VOLUME, MAX_VOLUME);
		if (this.volume == clamped) return;
		this.volume = clamped;
		this.method_5431();
		syncToClients();
	}

	@Override public int getLoopMode() { return loopMode; }
	@Override public void setLoopMode(int loopMode) {
		if (this.loopMode == loopMode) return;
		this.loopMode = loopMode;
		this.method_5431();
		syncToClients();
	}

	@Override public boolean isShuffle() { return shuffle; }
	@Override public void setShuffle(boolean shuffle) {
		if (this.shuffle == shuffle) return;
		this.shuffle = shuffle;
		this.method_5431();
		syncToClients();
	}

	@Override public boolean isLevelling() { return levelling; }
	@Override public void setLevelling(boolean levelling) {
		if (this.levelling == levelling) return;
		this.levelling = levelling;
		this.method_5431();
		syncToClients();
	}

	// Playing state changes are pushed to clients as well.
	@Override public void setPlaying(boolean playing) {
		// The check comes before super.setPlaying so syncToClients runs only on a real change.
		if (this.isPlaying() == playing) return;
		super.setPlaying(playing);
		syncToClients();
	}

	private void syncToClients() {
		if (RigStaging.fault("no-client-sync")) return;   // never pushed to any client
		// Only for a non-null level where method_8608 is false; the current state is passed as
		// both old and new with flag 2.
		if (this.field_11863 != null && !this.field_11863.method_8608()) {
			this.field_11863.method_8413(this.method_11016(), this.method_11010(), this.method_11010(), 2);
		}
	}

	/** A party box always drives itself — its own position is the only speaker. */
	@Override public List<class_2338> getSpeakers() { return Collections.singletonList(this.method_11016()); }

	@Override public void method_11012() {
		// The superclass cleanup runs first, then, server-side only, AudioManagerState removes the
		// player kept for this position.
		super.method_11012();
		if (this.field_11863 != null && !this.field_11863.method_8608()) {
			AudioManagerState.removePlayer(this.method_11016(), (class_3218) this.field_11863);
		}
	}

	@Override public boolean isLocked() { return isLocked; }
	@Override public void setLocked(boolean locked) {
		if (this.isLocked == locked) return;
		this.isLocked = locked;
		this.method_5431();
		syncToClients();
	}

	@Override public @Nullable UUID getOwnerUUID() { return ownerUUID; }
	@Override public void setOwnerUUID(@Nullable UUID ownerUUID) {
		this.ownerUUID = ownerUUID;
		this.method_5431();
	}

	public static void tick(class_1937 level, class_2338 pos, class_2680 state, PartyBoxBlockEntity be) {
		if (!level.method_8608()) {
			// The flag is set before anything else, so the restore decision is made once even if
			// later steps find nothing to do.
			if (!be.stateRestored) {
				be.stateRestored = true;
				// Nothing queued and no current track: a stale playing flag is cleared; otherwise
				// the player is created or fetched so playback can resume.
				if (be.currentTrackData.isEmpty() && be.queueData.isEmpty()) {
					if (be.isPlaying()) be.setPlaying(false);
				} else {
					AudioManager.get().getOrCreatePlayer(pos, (class_3218) level);
				}
			}
			// Every 20 ticks of method_75260; getScheduler returns null when no player exists
			// here, e.g. for an empty box that was never started.
			if (level.method_75260() % 20 == 0) {
				TrackScheduler scheduler = AudioManager.get().getScheduler(pos, (class_3218) level);
				if (scheduler != null) scheduler.syncMetadata();
			}
			// Every 100 ticks the scheduler writes its state back through persistToReceiver, so
			// the saved fields trail the live player by at most that interval.
			if (level.method_75260() % 100 == 0) {
				TrackScheduler scheduler = AudioManager.get().getScheduler(pos, (class_3218) level);
				if (scheduler != null) scheduler.persistToReceiver();
			}
		}
	}
}
