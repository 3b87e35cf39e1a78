package com.callaza.soundstage.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-key cap on concurrent in-flight operations.
 */
public final class InFlightLimit<K> {

    private final int max;
    private final Map<K, AtomicInteger> inFlight = new ConcurrentHashMap<>();

    public InFlightLimit(int max) {
        if (max < 1) {
            throw new IllegalArgumentException("max must be at least 1: " + max);
        }
        this.max = max;
    }

    /**
     * Claims a slot for {@code key}; the returned token releases it exactly once no matter
     * how many times it is run — a spurious extra call must not free a slot it never
     * claimed. Null when the key is at capacity (refusal, not queueing — the caller owns
     * the overflow response).
     */
    public Runnable tryAcquire(K key) {
        // Counters stay in the map until forget() or clear().
        AtomicInteger count = inFlight.computeIfAbsent(key, ignored -> new AtomicInteger());
        // Increment first, then undo on overflow, so concurrent callers never both take the last
        // slot. Example: with max 2, a third caller sees 3, drops back to 2 and gets null.
        if (count.incrementAndGet() > max) {
            count.decrementAndGet();
            return null;
        }
        AtomicBoolean released = new AtomicBoolean();
        return () -> {
            if (released.compareAndSet(false, true)) {
                // The token holds this counter object; after forget() the key gets a new counter
                // starting at 0, whatever tokens are still outstanding.
                count.decrementAndGet();
            }
        };
    }

    /** Drops a key's counter outright — outstanding tokens then release into the void. */
    public void forget(K key) {
        inFlight.remove(key);
    }

    public void clear() {
        inFlight.clear();
    }
}
