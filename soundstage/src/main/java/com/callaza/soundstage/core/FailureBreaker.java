package com.callaza.soundstage.core;

/**
 * Per-source failure breaker for the resolve/pipe path. Fatal failures (the source
 * *can't* play: age-restricted, auth, bot-check — nothing retrying fixes) trip it
 * immediately; transient ones (connectivity, a temporary extractor error) trip it only
 * after {@link #TRIP_THRESHOLD} in a row. While tripped the source is suspended for
 * {@link #SUSPENSION_MILLIS}: further load attempts fail instantly with the reason instead
 * of re-running a futile resolve/connect cycle on every track advance.
 */
public final class FailureBreaker {

    /** Consecutive transient failures that trip the breaker. */
    public static final int TRIP_THRESHOLD = 3;

    /** How long a tripped source stays suspended (milliseconds). */
    public static final long SUSPENSION_MILLIS = 60_000L;

    /**
     * Counts transient failures only; fatal ones trip without counting. Zeroed on trip, on success
     * and on clear.
     */
    private int consecutiveFailures;

    // 0 = not suspended; otherwise the epoch instant until which attempts are blocked.
    private long suspendedUntilMillis;

    /**
     * Empty until the first trip; clear() empties it again.
     */
    private String reason = "";

    /**
     * Record a load failure. A fatal failure suspends immediately; a transient one counts
     * toward {@link #TRIP_THRESHOLD}. Returns true if this call tripped the breaker.
     */
    public synchronized boolean recordFailure(String errorMessage, boolean fatal, long nowMillis) {
        if (fatal) {
            trip(errorMessage, nowMillis);
            return true;
        }
        consecutiveFailures++;
        // With a threshold of 3, the first two transient failures return false and the third
        // trips. A failure while already suspended trips again and pushes the expiry out from
        // nowMillis.
        if (consecutiveFailures >= TRIP_THRESHOLD) {
            trip(errorMessage, nowMillis);
            return true;
        }
        return false;
    }

    private void trip(String errorMessage, long nowMillis) {
        // Zeroing here gives the source a full set of strikes once the suspension expires.
        consecutiveFailures = 0;
        suspendedUntilMillis = nowMillis + SUSPENSION_MILLIS;
        reason = errorMessage;
    }

    /** A load succeeded — the source resolves again, so the strike count resets. */
    public synchronized void recordSuccess() {
        consecutiveFailures = 0;
    }

    /**
     * Whether loads from this source are currently blocked. Reaching the expiry clears the
     * suspension automatically (the strike count was already reset when it tripped).
     */
    public synchronized boolean isSuspended(long nowMillis) {
        if (suspendedUntilMillis == 0L) {
            return false;
        }
        // Expiry is inclusive: at exactly suspendedUntilMillis the source loads again. Only this
        // check clears an expired suspension, so reason() stays set until someone asks.
        if (nowMillis >= suspendedUntilMillis) {
            clear();
            return false;
        }
        return true;
    }

    /** The failure that last tripped the breaker; empty once it has expired. */
    public synchronized String reason() {
        return reason;
    }

    /** Seconds left on the suspension, rounded down (0 once expired). */
    public synchronized long remainingSeconds(long nowMillis) {
        // When not suspended the difference is negative and clamps to 0. Example: 59,999 ms left
        // gives 59.
        return Math.max(0L, (suspendedUntilMillis - nowMillis) / 1000L);
    }

    /** Operator override: lift the suspension and reset the strike count. */
    public synchronized void clear() {
        suspendedUntilMillis = 0L;
        reason = "";
        consecutiveFailures = 0;
    }

    public synchronized int consecutiveFailures() {
        return consecutiveFailures;
    }
}
