package com.callaza.soundstage.core.video;

import java.util.function.Supplier;

/**
 * A single-slot cache that recomputes when the epoch changes. Not thread-safe. A computed
 * {@code null} is cached as well (a null value under the same epoch is a hit).
 *
 * @param <T> the cached value's type
 */
public final class EpochCache<T> {

    private long epoch;
    private T value;
    /**
     * Separates "never computed" from epoch 0, the field's default; without it, the first get(0,
     * ...) would return null without computing.
     */
    private boolean has;

    /** The cached value for {@code currentEpoch}, recomputing on any change (and priming on first use). */
    public T get(long currentEpoch, Supplier<T> compute) {
        if (!has || this.epoch != currentEpoch) {
            value = compute.get();
            epoch = currentEpoch;
            has = true;
        }
        return value;
    }
}
