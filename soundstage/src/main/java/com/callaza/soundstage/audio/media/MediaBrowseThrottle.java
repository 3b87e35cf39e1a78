package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.network.SubtitleChoiceThrottle;

import java.util.UUID;

/** Rate-limits media listings per player; a throttled request is dropped. */
public final class MediaBrowseThrottle {
    private static final SubtitleChoiceThrottle.PerPlayer LIMIT = new SubtitleChoiceThrottle.PerPlayer(1_000L);

    private MediaBrowseThrottle() {
    }

    /** Whether the player may list the folder now. */
    public static boolean tryAcquire(UUID player) {
        return LIMIT.tryAcquire(player, System.currentTimeMillis());
    }
}
