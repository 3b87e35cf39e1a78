package com.callaza.soundstage.block;

import com.callaza.soundstage.RigStaging;

import dev.calbevel.armalib.platform.Operators;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;

import org.jetbrains.annotations.Nullable;

public interface IAudioReceiver {
    /**
     * Volume bounds in percent. PartyBoxBlockEntity clamps both setVolume and loaded data to
     * MIN_VOLUME..MAX_VOLUME, so 250 becomes 200 and -5 becomes 0.
     */
    int MIN_VOLUME = 0;

    /** 200% */
    int MAX_VOLUME = 200;

    /** 100% */
    int LAVAPLAYER_MAX_VOLUME = 100;

    /**
     * Used for a new party box, and when saved data has no volume.
     */
    int DEFAULT_VOLUME = 50;

    String getCurrentTrackData();

    void setCurrentTrackData(String currentTrackData);

    long getCurrentTrackPosition();

    void setCurrentTrackPosition(long currentTrackPosition);

    List<String> getQueueData();

    void setQueueData(List<String> urls);

    boolean isPlaying();

    void setPlaying(boolean playing);

    /** 0-200% */
    int getVolume();

    void setVolume(int volume);

    int getLoopMode();

    void setLoopMode(int loopMode);

    boolean isShuffle();

    void setShuffle(boolean shuffle);

    List<class_2338> getSpeakers();

    boolean isLocked();

    void setLocked(boolean locked);

    /**
     * Whether pictures are enabled for this receiver.
     */
    default boolean isPictureEnabled() { return true; }

    /**
     * Default is no-op for receivers that don't track it.
     */
    default void setPictureEnabled(boolean enabled) { }

    /**
     * Whether this receiver levels the loudness of its tracks.
     */
    boolean isLevelling();

    void setLevelling(boolean levelling);

    @Nullable UUID getOwnerUUID();

    void setOwnerUUID(@Nullable UUID owner);

    /**
     * Whether a player is allowed to change anything on this receiver: an unlocked receiver
     * lets anyone through, a locked one only an operator or its owner.
     */
    default boolean mayControl(@Nullable UUID playerUuid, boolean isOperator) {
        if (RigStaging.fault("lock-ignored")) return true;   // control is never gated
        if (RigStaging.fault("never-obeys")) return false;   // nothing can ever be controlled
        // On a locked receiver with no recorded owner, only operators get through. A null player
        // UUID never matches a non-null owner.
        if (isLocked() && !isOperator) {
            UUID owner = getOwnerUUID();
            return owner != null && owner.equals(playerUuid);
        }
        return true;
    }

    /** Convenience overload resolving operator status from the player. */
    default boolean mayControl(class_1657 player) {
        return mayControl(player.method_5667(), operator(player));
    }

    /**
     * Both player overloads use this, so mayControl and mayToggleLock judge operator status the
     * same way.
     */
    static boolean operator(class_1657 player) {
        if (RigStaging.fault("always-op")) return true;
        if (RigStaging.fault("never-op")) return false;
        return Operators.isOperator(player);
    }

    /**
     * Whether a player may toggle the lock on this receiver. Only the owner or an operator may.
     */
    default boolean mayToggleLock(@Nullable UUID playerUuid, boolean isOperator) {
        if (RigStaging.fault("lock-ignored")) return true;   // lock toggle is never gated
        // The lock state does not matter here. Even on an unlocked receiver, a player who is
        // neither owner nor operator cannot toggle the lock.
        UUID owner = getOwnerUUID();
        return isOperator || owner != null && owner.equals(playerUuid);
    }

    default boolean mayToggleLock(class_1657 player) {
        return mayToggleLock(player.method_5667(), operator(player));
    }
}
