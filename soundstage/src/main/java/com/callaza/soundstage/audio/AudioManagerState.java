package com.callaza.soundstage.audio;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Access to the audio manager that never creates it.
 */
public final class AudioManagerState {

    /**
     * Volatile, since encoder threads and the server thread both read it; nothing here ever clears
     * it.
     */
    private static volatile boolean created;

    private AudioManagerState() {
    }

    static void markCreated() {
        created = true;
    }

    /** Whether the audio manager has been created. */
    public static boolean created() {
        return created;
    }

    /** The scheduler for a receiver, or null if the manager was never created. */
    public static @Nullable TrackScheduler scheduler(BlockPos pos, ServerLevel level) {
        // Calls through to the manager only once it exists; before that, no lookup creates it.
        return created ? AudioManager.get().getScheduler(pos, level) : null;
    }

    public static void removePlayer(BlockPos pos, ServerLevel level) {
        if (created) AudioManager.get().removePlayer(pos, level);
    }
}
