package com.callaza.soundstage.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link FailureBreaker} per source, keyed by a source string — a tripped source is
 * suspended while the rest keep loading. Thread-safe.
 */
public final class FailureBreakers {

    /**
     * Entries are created by any call, queries included, and never removed; clearAll resets them
     * in place.
     */
    private final Map<String, FailureBreaker> breakers = new ConcurrentHashMap<>();

    private FailureBreaker of(String sourceKey) {
        // computeIfAbsent is atomic, so concurrent first calls for one key share a single breaker.
        // A null key throws.
        return breakers.computeIfAbsent(sourceKey, k -> new FailureBreaker());
    }

    /** @see FailureBreaker#recordFailure(String, boolean, long) */
    public boolean recordFailure(String sourceKey, String errorMessage, boolean fatal, long nowMillis) {
        return of(sourceKey).recordFailure(errorMessage, fatal, nowMillis);
    }

    /** @see FailureBreaker#recordSuccess() */
    public void recordSuccess(String sourceKey) {
        of(sourceKey).recordSuccess();
    }

    /** @see FailureBreaker#isSuspended(long) */
    public boolean isSuspended(String sourceKey, long nowMillis) {
        return of(sourceKey).isSuspended(nowMillis);
    }

    /** @see FailureBreaker#reason() */
    public String reason(String sourceKey) {
        return of(sourceKey).reason();
    }

    /** @see FailureBreaker#remainingSeconds(long) */
    public long remainingSeconds(String sourceKey, long nowMillis) {
        return of(sourceKey).remainingSeconds(nowMillis);
    }

    /** @see FailureBreaker#clear() */
    public void clearAll() {
        // Iteration over a ConcurrentHashMap is weakly consistent, so a breaker created during
        // this loop may be left uncleared.
        for (FailureBreaker breaker : breakers.values()) {
            breaker.clear();
        }
    }

    /** @see FailureBreaker#consecutiveFailures() */
    public int consecutiveFailures(String sourceKey) {
        return of(sourceKey).consecutiveFailures();
    }
}
