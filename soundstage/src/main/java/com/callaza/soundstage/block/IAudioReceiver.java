package com.callaza.soundstage.block;

import com.callaza.soundstage.core.video.SubtitleChoice;

import dev.calbevel.armalib.platform.Operators;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IAudioReceiver {
	int MIN_VOLUME = 0;
	int MAX_VOLUME = 200;
	int LAVAPLAYER_MAX_VOLUME = 100;
	int DEFAULT_VOLUME = 50;
	/** Control reach in blocks. */
	int CONTROL_RANGE = 96;
	
	/** Whether the entity is within {@link #CONTROL_RANGE} blocks of the block's centre. */
	static boolean withinControlRange(Entity player, BlockPos pos) {
		// Compares squared distances to avoid a square root. 96 * 96 = 9216, so a player exactly
		// 96 blocks from the centre is still in range.
		return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= CONTROL_RANGE * CONTROL_RANGE;
	}
	
	/** The encoded track currently loaded on this receiver. */
	String getCurrentTrackData();
	
	void setCurrentTrackData(String data);
	
	/** Position in the current track. */
	long getCurrentTrackPosition();
	
	void setCurrentTrackPosition(long positionMs);
	
	/** The live, mutable queue of encoded tracks. */
	List<String> getQueueData();
	
	void setQueueData(List<String> data);
	
	boolean isPlaying();
	
	void setPlaying(boolean playing);
	
	/** {@link #MIN_VOLUME}..{@link #MAX_VOLUME}. */
	int getVolume();
	
	void setVolume(int volume);
	
	int getLoopMode();
	
	void setLoopMode(int loopMode);
	
	boolean isShuffle();
	
	void setShuffle(boolean shuffle);
	
	/** Speakers this receiver outputs to. */
	List<BlockPos> getSpeakers();
	
	boolean isLocked();
	
	void setLocked(boolean locked);
	
	default boolean isPictureEnabled() { return true; }
	
	default void setPictureEnabled(boolean pictureEnabled) { }
	
	boolean isLevelling();
	
	/** This receiver's sound-language choices, by clip. */
	SubtitleChoice.Memory audioChoices();
	
	/** The preferred sound language; null until one is picked. */
	@Nullable
	String audioLanguage();
	
	void setAudioLanguage(@Nullable String language);
	
	/** Enable or disable loudness levelling for this receiver. */
	void setLevelling(boolean levelling);
	
	@Nullable
	UUID getOwnerUUID();
	
	void setOwnerUUID(@Nullable UUID owner);
	
	/**
	 * The one place the audio lock is enforced: a locked receiver is controlled only by its owner or an operator.
	 */
	default boolean mayControl(@Nullable UUID player, boolean operator) {
		// Operators and anyone at an unlocked receiver pass without an owner check.
		if (!isLocked() || operator) return true;
		UUID holder = getOwnerUUID();
		// A locked receiver with no owner can be controlled only by operators. A null player never
		// matches an owner.
		return holder != null && holder.equals(player);
	}
	
	default boolean mayControl(Player player) {
		return mayControl(player.getUUID(), operator(player));
	}
	
	static boolean operator(Player player) {
		return Operators.isOperator(player);
	}
	
	/** Only the owner or an operator may lock or unlock. */
	default boolean mayToggleLock(@Nullable UUID player, boolean operator) {
		UUID holder = getOwnerUUID();
		// Unlike mayControl, the lock state does not matter here. Only the owner or an operator
		// may toggle, even on an unlocked receiver.
		return operator || holder != null && holder.equals(player);
	}
	
	default boolean mayToggleLock(Player player) {
		return mayToggleLock(player.getUUID(), operator(player));
	}
}
