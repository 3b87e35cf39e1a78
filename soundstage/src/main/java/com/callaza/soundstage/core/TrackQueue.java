package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * A FIFO queue of tracks with stable per-entry ids, so clients can address a specific queued track
 * across a reorder.
 *
 * <p>Thread-safe; all mutation happens under a single lock.
 */
public final class TrackQueue {
    /** A queued track with its stable id and pre-encoded form. */
    public record Entry(long id, AudioTrack track, String encoded) {
    }

    private final List<Entry> entries = new ArrayList<>();
    /**
     * Ids start at 1, are never reused (not even after clear()), and come from an AtomicLong so
     * add() can allocate one without the list lock.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    private final Function<AudioTrack, String> encoder;
    private final Random random;

    public TrackQueue(Function<AudioTrack, String> encoder) {
        this(encoder, new Random());
    }

    public TrackQueue(Function<AudioTrack, String> encoder, Random random) {
        this.encoder = encoder;
        this.random = random;
    }

    /** Appends a track and returns its entry (with a freshly allocated id). */
    public Entry add(AudioTrack track) {
        // The id and encoding are produced before taking the lock, so a slow encoder never blocks
        // other queue operations. Two concurrent adds may therefore enter the list in a different
        // order than their ids.
        Entry entry = new Entry(nextId.getAndIncrement(), track, encoder.apply(track));
        synchronized (entries) {
            entries.add(entry);
        }
        return entry;
    }

    /** Removes and returns the next track. With {@code shuffle}, a uniformly random one. */
    public Entry pollNext(boolean shuffle) {
        synchronized (entries) {
            if (entries.isEmpty()) {
                return null;
            }
            // Reached only with at least one entry, so nextInt(size) always yields a valid index
            // in [0, size).
            int index = shuffle ? random.nextInt(entries.size()) : 0;
            return entries.remove(index);
        }
    }

    /**
     * Moves an entry to {@code targetIndex} (0-based, clamped). Returns false if the id is unknown or
     * the entry is already there.
     */
    public boolean move(long entryId, int targetIndex) {
        synchronized (entries) {
            int from = indexOf(entryId);
            if (from < 0) {
                return false;
            }
            // The size is read before the removal, but the entry is re-added, so the last index
            // stays valid. For example, with 5 entries, targetIndex 9 becomes 4 and -3 becomes 0.
            int target = Math.max(0, Math.min(targetIndex, entries.size() - 1));
            if (target == from) {
                return false;
            }
            // Removing and then inserting leaves the entry at exactly target in the resulting
            // list.
            entries.add(target, entries.remove(from));
            return true;
        }
    }

    /** Removes an entry by id; returns whether it was present. */
    public boolean remove(long entryId) {
        synchronized (entries) {
            int index = indexOf(entryId);
            if (index < 0) {
                return false;
            }
            entries.remove(index);
            return true;
        }
    }

    /** Removes and returns an entry by id (or null). */
    public Entry take(long entryId) {
        synchronized (entries) {
            int index = indexOf(entryId);
            return index < 0 ? null : entries.remove(index);
        }
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * The copy is taken under the lock so callers can iterate without holding it. The records
     * themselves are shared, not copied.
     */
    public List<Entry> snapshot() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    /**
     * Callers must hold the lock on entries. This is a linear scan from the head.
     */
    private int indexOf(long entryId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id() == entryId) {
                return i;
            }
        }
        return -1;
    }
}
