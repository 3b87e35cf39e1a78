package com.callaza.soundstage.audio;

import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Whether {@link AudioManager} has been {@linkplain AudioManager#get created}, kept
 * apart from it so callers can ask without creating it.
 */
public final class AudioManagerState {

    /**
     * Volatile, so encode threads and the server thread see the flag as soon as it is set.
     */
    private static volatile boolean created;

    private AudioManagerState() {
    }

    static void markCreated() {
        created = true;
    }

    /** True once the audio manager has been created on this server. */
    public static boolean created() {
        return created;
    }

    /**
     * The scheduler for the receiver at this position, or null when the audio manager
     * has not been created.
     */
    @Nullable
    public static TrackScheduler scheduler(class_2338 pos, class_3218 level) {
        // Checking the flag avoids creating the audio manager as a side effect of a lookup.
        return created ? AudioManager.get().getScheduler(pos, level) : null;
    }

    /** Removes the player at this position, if the audio manager exists. */
    public static void removePlayer(class_2338 pos, class_3218 level) {
        // Does nothing when the manager does not exist.
        if (created) AudioManager.get().removePlayer(pos, level);
    }
}
