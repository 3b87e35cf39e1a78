package com.callaza.soundstage.audio;

import com.callaza.soundstage.RigStaging;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Server-side side tables for each speaker: the freshest published in-range
 * audience, its acoustics stamp, its volume and its channel mode. Keys are
 * {@code (dimension, blockPos)}.
 *
 * <p>Audience entries are best-effort hints with a tick deadline; callers
 * drop an entry with {@link #forget}. Volume and channel entries carry a
 * publication id so that a stamped forget only removes its own publication.
 */
public final class SpeakerAudience {
    private SpeakerAudience() {
    }

    /**
     * Position is held as the packed long from method_10063. Equal positions in the same dimension
     * share one entry, and the same position in another dimension gets its own entry.
     */
    private record Key(class_5321<class_1937> dimension, long pos) {
    }

    /** Ticks without a publication before an audience entry is ignored. */
    private static final long SNAPSHOT_TTL_TICKS = 40L;

    /**
     * Record equality compares both the tick and the listener list contents. The conditional
     * remove in collect depends on this.
     */
    private record Snapshot(long gameTime, List<class_3222> listeners) {
    }

    private static final Map<Key, Snapshot> AUDIENCES = new ConcurrentHashMap<>();

    private static Key keyOf(final class_1937 level, final class_2338 pos) {
        return new Key(level.method_27983(), pos.method_10063());
    }

    private static final Map<Key, SpeakerAcoustics> ACOUSTICS = new ConcurrentHashMap<>();

    // Volume answer tagged with the id of the publication that produced it.
    private record VolumeSnapshot(long publicationId, int percent) {
    }

    private static final Map<Key, VolumeSnapshot> VOLUMES = new ConcurrentHashMap<>();

    // Monotonic id source shared by volume and channel publications; never hands out 0.
    private static final AtomicLong NEXT_PUBLICATION_ID = new AtomicLong();

    public static long nextPublicationId() {
        return NEXT_PUBLICATION_ID.incrementAndGet();
    }

    /** The last published volume, or 100 when none was published. */
    public static int volumeFor(final class_3218 level,
                                final class_2338 pos) {
        final VolumeSnapshot snapshot = VOLUMES.get(keyOf(level, pos));
        return snapshot == null ? 100 : snapshot.percent();
    }

    public static void publishVolume(final class_3218 level,
                                     final class_2338 pos,
                                     final long publicationId,
                                     final int percent) {
        // Percent is clamped to 0..100, so 150 is stored as 100 and -5 as 0. The id is not
        // compared here, so the latest publish always replaces the entry.
        VOLUMES.put(keyOf(level, pos),
                new VolumeSnapshot(publicationId, Math.max(0, Math.min(100, percent))));
    }

    /** Removes the volume entry only if it still belongs to {@code publicationId}. */
    public static void forgetVolume(final class_1937 level, final class_2338 pos,
                                    final long publicationId) {
        // Returning null from computeIfPresent removes the entry atomically. If id 3 is published
        // and then id 4, forgetVolume with id 3 leaves id 4 in place.
        VOLUMES.computeIfPresent(keyOf(level, pos),
                (key, snapshot) -> snapshot.publicationId() == publicationId ? null : snapshot);
    }

    // Channel mode tagged with the id of the publication that produced it.
    private record ChannelSnapshot(long publicationId,
                                   ChannelMode mode) {
    }

    private static final Map<Key, ChannelSnapshot> CHANNELS = new ConcurrentHashMap<>();

    public static void publishChannel(final class_3218 level,
                                      final class_2338 pos,
                                      final long publicationId,
                                      final ChannelMode mode) {
        // A null mode leaves any existing entry as it is. This keeps null out of CHANNELS, so the
        // switch in wantsSurround never sees null.
        if (mode != null) {
            CHANNELS.put(keyOf(level, pos), new ChannelSnapshot(publicationId, mode));
        }
    }

    public static void forgetChannel(final class_1937 level, final class_2338 pos,
                                     final long publicationId) {
        CHANNELS.computeIfPresent(keyOf(level, pos),
                (key, snapshot) -> snapshot.publicationId() == publicationId ? null : snapshot);
    }

    /** True when any of the speakers is stamped Center, or Surround is stamped on
     * both the left and the right side. Speakers without a stamp are ignored. */
    public static boolean wantsSurround(final class_3218 level,
                                        final List<class_2338> speakers) {
        boolean left = false;
        boolean right = false;
        for (final class_2338 pos : speakers) {
            final ChannelSnapshot snapshot = CHANNELS.get(keyOf(level, pos));
            if (snapshot == null) {
                continue;
            }
            // CENTER decides at once. SURROUND_LEFT alone or SURROUND_RIGHT alone gives false, and
            // so does an empty list.
            switch (snapshot.mode()) {
                case CENTER -> {
                    return true;
                }
                case SURROUND_LEFT -> left = true;
                case SURROUND_RIGHT -> right = true;
                default -> { }
            }
        }
        return left && right;
    }

    /** Most recently published stamp, or null when none was published. */
    public static SpeakerAcoustics acousticsFor(final class_3218 level,
                                                final class_2338 pos) {
        return ACOUSTICS.get(keyOf(level, pos));
    }

    /** Standalone stamp publish (no audience in hand). */
    public static void publishAcoustics(final class_3218 level,
                                        final class_2338 pos,
                                        final SpeakerAcoustics acoustics) {
        // ConcurrentHashMap rejects null values, so a null stamp is skipped and the previous stamp
        // is kept.
        if (acoustics != null) {
            ACOUSTICS.put(keyOf(level, pos), acoustics);
        }
    }

    /**
     * Publish an in-range audience together with its acoustics stamp.
     */
    public static void publish(final class_3218 level,
                               final class_2338 pos,
                               final List<class_3222> listeners,
                               final SpeakerAcoustics acoustics) {
        // A null stamp keeps the old stamp, but the audience below is still published.
        if (acoustics != null) {
            ACOUSTICS.put(keyOf(level, pos), acoustics);
        }
        publish(level, pos, listeners);
    }

    /**
     * Publish the freshly computed in-range audience for {@code pos}, stamped
     * with the level's current game time.
     */
    public static void publish(final class_3218 level,
                               final class_2338 pos, final List<class_3222> listeners) {
        // List.copyOf freezes the listeners, so later edits to the caller's list do not change the
        // entry. It throws on a null list or a null element. The game time becomes the start of
        // the entry's 40-tick lifetime.
        AUDIENCES.put(keyOf(level, pos), new Snapshot(level.method_75260(), List.copyOf(listeners)));
    }

    /** Drop the speaker's audience entry. */
    public static void forget(final class_1937 level, final class_2338 pos) {
        if (RigStaging.fault("no-forget")) {
            return;
        }
        AUDIENCES.remove(keyOf(level, pos));
    }

    /**
     * Drop the stamp only if it is still the one that was published.
     */
    public static void forgetAcoustics(final class_1937 level, final class_2338 pos,
                                       final SpeakerAcoustics published) {
        if (published == null) {
            return;
        }
        final Key key = keyOf(level, pos);
        // Removes only while the key still maps to a value equal to published. A stamp published
        // afterwards survives.
        ACOUSTICS.remove(key, published);
    }

    /** Drop every entry of every table. */
    public static void forgetAll() {
        AUDIENCES.clear();
        ACOUSTICS.clear();
        VOLUMES.clear();
        CHANNELS.clear();
    }

    /**
     * Union of the fresh in-range audiences for the given emitters. Empty when
     * no emitter has a fresh snapshot. Stale entries are pruned in passing.
     */
    public static Set<class_3222> collect(final class_3218 level,
                                          Collection<class_2338> emitters) {
        if (RigStaging.fault("union-drops-speaker") && emitters.size() > 1) {
            // Staged fault: only the first emitter's audience is read.
            emitters = List.of(emitters.iterator().next());
        }
        final long now = level.method_75260();
        // Order follows first appearance. A player in range of several emitters appears only once.
        final Set<class_3222> recipients = new LinkedHashSet<>();
        for (final class_2338 pos : emitters) {
            final Key key = keyOf(level, pos);
            final Snapshot snapshot = AUDIENCES.get(key);
            if (snapshot == null) {
                continue;
            }
            // Published at tick 100, the entry is kept at now = 140 (40 is not > 40) and dropped
            // at 141.
            if (now - snapshot.gameTime() > SNAPSHOT_TTL_TICKS) {
                // The conditional remove leaves alone a fresh snapshot that replaced this one
                // after the get.
                AUDIENCES.remove(key, snapshot);
                continue;
            }
            recipients.addAll(snapshot.listeners());
        }
        return recipients;
    }

    /**
     * Drop audience entries that missed their deadline. Only AUDIENCES carries
     * a deadline; the other tables are left untouched.
     */
    public static void pruneExpired(final long gameTime) {
        final Iterator<Map.Entry<Key, Snapshot>> it = AUDIENCES.entrySet().iterator();
        while (it.hasNext()) {
            // Same rule as collect: an entry older than SNAPSHOT_TTL_TICKS relative to the given
            // gameTime is removed.
            final Map.Entry<Key, Snapshot> entry = it.next();
            if (gameTime - entry.getValue().gameTime() > SNAPSHOT_TTL_TICKS) {
                AUDIENCES.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
