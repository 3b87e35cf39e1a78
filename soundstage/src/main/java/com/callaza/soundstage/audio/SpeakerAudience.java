/*
 * Keeps a static registry of per-speaker state, keyed by dimension and block position, in four
 * separate maps: listener snapshots stamped with the game tick, acoustics, volume percent and
 * channel mode. Publishers put values in, readers such as collect, volumeFor, wantsSurround and
 * acousticsFor look them up, and the forget methods remove them. Volume and channel entries carry
 * an id from nextPublicationId, so a forget only removes the entry if it still belongs to that
 * publication. Listener snapshots expire after 40 ticks and are dropped lazily by collect or in
 * bulk by pruneExpired.
 */
package com.callaza.soundstage.audio;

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

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class SpeakerAudience {

    private SpeakerAudience() {
    }

    /**
     * Age limit in game ticks, compared with a strict greater-than: a snapshot stamped at tick 100
     * still counts at tick 140 but is expired at tick 141.
     */
    private static final long SNAPSHOT_TTL_TICKS = 40L;

    /**
     * The position is packed with BlockPos.asLong, and the dimension is part of the key, so equal
     * coordinates in different dimensions stay separate entries.
     */
    private record Key(ResourceKey<Level> dimension, long pos) {
    }

    /**
     * The listeners list is the immutable copy made by publish, and gameTime is the tick it was
     * published at.
     */
    private record Snapshot(long gameTime, List<ServerPlayer> listeners) {
    }

    private static final Map<Key, Snapshot> AUDIENCES = new ConcurrentHashMap<>();

    private static Key keyOf(Level level, BlockPos pos) {
        return new Key(level.dimension(), pos.asLong());
    }

    private static final Map<Key, SpeakerAcoustics> ACOUSTICS = new ConcurrentHashMap<>();

    private record VolumeSnapshot(long publicationId, int percent) {
    }

    private static final Map<Key, VolumeSnapshot> VOLUMES = new ConcurrentHashMap<>();

    /**
     * Shared by volume and channel publications; incrementAndGet makes the first id 1, and ids
     * never repeat across threads.
     */
    private static final AtomicLong NEXT_PUBLICATION_ID = new AtomicLong();

    public static long nextPublicationId() {
        return NEXT_PUBLICATION_ID.incrementAndGet();
    }

    /**
     * A speaker with no published volume plays at full volume, 100.
     */
    public static int volumeFor(ServerLevel level, BlockPos pos) {
        VolumeSnapshot snapshot = VOLUMES.get(keyOf(level, pos));
        return snapshot == null ? 100 : snapshot.percent();
    }

    /**
     * Clamps into 0..100, so 150 is stored as 100 and -5 as 0; it replaces any earlier entry
     * whatever its id.
     */
    public static void publishVolume(ServerLevel level, BlockPos pos, long publicationId, int percent) {
        VOLUMES.put(keyOf(level, pos), new VolumeSnapshot(
                publicationId,
                Math.max(0, Math.min(100, percent))
        ));
    }

    /**
     * Returning null from computeIfPresent removes the entry atomically, and only when the ids
     * match, so a late forget leaves a newer publication in place.
     */
    public static void forgetVolume(Level level, BlockPos pos, long publicationId) {
        VOLUMES.computeIfPresent(keyOf(level, pos), (key, snapshot) ->
                snapshot.publicationId() == publicationId ? null : snapshot);
    }

    private record ChannelSnapshot(long publicationId, ChannelMode mode) {
    }

    private static final Map<Key, ChannelSnapshot> CHANNELS = new ConcurrentHashMap<>();

    /**
     * A null mode is ignored, which leaves any earlier channel entry for this speaker in place.
     */
    public static void publishChannel(ServerLevel level, BlockPos pos, long publicationId, ChannelMode mode) {
        if (mode != null) {
            CHANNELS.put(keyOf(level, pos), new ChannelSnapshot(publicationId, mode));
        }
    }

    public static void forgetChannel(Level level, BlockPos pos, long publicationId) {
        CHANNELS.computeIfPresent(keyOf(level, pos), (key, snapshot) ->
                snapshot.publicationId() == publicationId ? null : snapshot);
    }

    /**
     * Returns true as soon as any listed speaker is CENTER; otherwise it needs at least one
     * SURROUND_LEFT and one SURROUND_RIGHT. Speakers with no channel are skipped, so an empty list
     * gives false, [LEFT, RIGHT] gives true and [LEFT, LEFT] gives false.
     */
    public static boolean wantsSurround(ServerLevel level, List<BlockPos> speakers) {
        boolean left = false;
        boolean right = false;
        for (BlockPos pos : speakers) {
            ChannelSnapshot snapshot = CHANNELS.get(keyOf(level, pos));
            if (snapshot == null) {
                continue;
            }
            switch (snapshot.mode()) {
                case CENTER -> {
                    return true;
                }
                case SURROUND_LEFT -> left = true;
                case SURROUND_RIGHT -> right = true;
                default -> {
                }
            }
        }
        return left && right;
    }

    /**
     * Null when nothing was published for this speaker or it was forgotten.
     */
    public static SpeakerAcoustics acousticsFor(ServerLevel level, BlockPos pos) {
        return ACOUSTICS.get(keyOf(level, pos));
    }

    public static void publishAcoustics(ServerLevel level, BlockPos pos, SpeakerAcoustics acoustics) {
        if (acoustics != null) {
            ACOUSTICS.put(keyOf(level, pos), acoustics);
        }
    }

    /**
     * A null acoustics value keeps the earlier entry, but the listeners are still published.
     */
    public static void publish(ServerLevel level, BlockPos pos, List<ServerPlayer> listeners,
                               SpeakerAcoustics acoustics) {
        if (acoustics != null) {
            ACOUSTICS.put(keyOf(level, pos), acoustics);
        }
        publish(level, pos, listeners);
    }

    /**
     * List.copyOf throws NullPointerException for a null list or null element.
     */
    public static void publish(ServerLevel level, BlockPos pos, List<ServerPlayer> listeners) {
        AUDIENCES.put(keyOf(level, pos),
                new Snapshot(level.getGameTime(), List.copyOf(listeners)));
    }

    public static void forget(Level level, BlockPos pos) {
        AUDIENCES.remove(keyOf(level, pos));
    }

    /**
     * The two-argument remove only succeeds while the stored value equals the one given, so
     * acoustics put by a newer publish survive.
     */
    public static void forgetAcoustics(Level level, BlockPos pos, SpeakerAcoustics published) {
        if (published == null) {
            return;
        }
        Key key = keyOf(level, pos);
        ACOUSTICS.remove(key, published);
    }

    public static void forgetAll() {
        AUDIENCES.clear();
        ACOUSTICS.clear();
        VOLUMES.clear();
        CHANNELS.clear();
    }

    /**
     * Merges the listeners of every emitter with a live snapshot into an insertion-ordered set, so
     * a player heard through several speakers appears once, in the order first met. Emitters
     * without a snapshot add nothing, and an empty collection gives an empty set.
     */
    public static Set<ServerPlayer> collect(ServerLevel level, Collection<BlockPos> emitters) {
        long now = level.getGameTime();
        Set<ServerPlayer> recipients = new LinkedHashSet<>();
        for (BlockPos pos : emitters) {
            Key key = keyOf(level, pos);
            Snapshot snapshot = AUDIENCES.get(key);
            if (snapshot == null) {
                continue;
            }
            if (now - snapshot.gameTime() > SNAPSHOT_TTL_TICKS) {
                // Conditional remove, so a snapshot republished concurrently under the same key is
                // not thrown away.
                AUDIENCES.remove(key, snapshot);
                continue;
            }
            recipients.addAll(snapshot.listeners());
        }
        return recipients;
    }

    /**
     * Uses the caller's tick for every dimension; the ConcurrentHashMap iterator tolerates
     * concurrent puts without throwing.
     */
    public static void pruneExpired(long gameTime) {
        Iterator<Map.Entry<Key, Snapshot>> it = AUDIENCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Snapshot> entry = it.next();
            if (gameTime - entry.getValue().gameTime() > SNAPSHOT_TTL_TICKS) {
                // Conditional remove, so a fresh snapshot published meanwhile is kept.
                AUDIENCES.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
