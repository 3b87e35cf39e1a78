package com.callaza.soundstage.core;

/**
 * Engine-agnostic core of the session idle reclaim. A session with a playing track is
 * active; a session with no track, or a paused one, is reclaimed once it has been idle
 * for {@link #TIMEOUT_MILLIS}.
 */
public final class IdleReclaim {

    /** Continuous idleness before a session is reclaimed (milliseconds). */
    public static final long TIMEOUT_MILLIS = 600_000L;

    private IdleReclaim() {
    }

    public enum Decision {
        ACTIVE,
        WAITING,
        RECLAIM
    }

    /**
     * One watchdog tick. A playing track is active; otherwise the session has been idle
     * since {@code idleSinceMillis} and is reclaimed once the timeout has passed.
     */
    public static Decision decide(boolean hasTrack, boolean paused, long idleSinceMillis, long now) {
        // A paused track counts as idle, the same as no track.
        if (hasTrack && !paused) {
            return Decision.ACTIVE;
        }
        // idleSinceMillis is kept by the caller; this holds no state. Example: idle since 0, now
        // 599,999 gives WAITING and 600,000 gives RECLAIM.
        long idleFor = now - idleSinceMillis;
        return idleFor >= TIMEOUT_MILLIS ? Decision.RECLAIM : Decision.WAITING;
    }
}
