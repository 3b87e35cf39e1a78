package com.callaza.soundstage.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Which players currently have each receiver's menu open, and so want its metadata.
 */
public final class MetadataViewers {

    private MetadataViewers() {
    }

    /**
     * Viewing range in blocks.
     */
    private static final int VIEW_RANGE = 96;

    /** A receiver, by dimension and packed block position. */
    private record Key(class_5321<class_1937> dimension, long pos) {
    }

    /**
     * Per-receiver viewer sets, each a concurrent set of player UUIDs.
     */
    private static final Map<Key, Set<UUID>> VIEWERS = new ConcurrentHashMap<>();

    private static Key keyOf(class_3218 level, class_2338 pos) {
        return new Key(level.method_27983(), pos.method_10063());
    }

    /** Called when a player opens the menu. */
    public static void opened(class_3218 level, class_2338 pos, class_3222 player) {
        // The concurrent set lets of() prune entries while other threads add or remove viewers.
        VIEWERS.computeIfAbsent(keyOf(level, pos), k -> ConcurrentHashMap.newKeySet()).add(player.method_5667());
    }

    /**
     * Called when a player closes the menu; only this receiver's set is touched.
     */
    public static void closed(class_3218 level, class_2338 pos, class_3222 player) {
        Set<UUID> viewers = VIEWERS.get(keyOf(level, pos));
        if (viewers != null) viewers.remove(player.method_5667());
    }

    /**
     * Drops a player from every viewer set; called when the player leaves.
     */
    public static void forgetPlayer(UUID playerId) {
        for (Set<UUID> viewers : VIEWERS.values()) viewers.remove(playerId);
    }

    public static void forgetAll() {
        VIEWERS.clear();
    }

    /**
     * Every player viewing this receiver right now; viewers who are offline, in another
     * dimension or out of range are removed from the set.
     */
    public static List<class_3222> of(class_3218 level, class_2338 pos) {
        Set<UUID> viewers = VIEWERS.get(keyOf(level, pos));
        // With no viewers, this returns an immutable empty list.
        if (viewers == null || viewers.isEmpty()) return List.of();
        List<class_3222> out = new ArrayList<>(viewers.size());
        // Cast to double before multiplying.
        double rangeSqr = (double) VIEW_RANGE * VIEW_RANGE;
        for (UUID id : viewers) {
            class_3222 player = level.method_8503().method_3760().method_14602(id);
            // Distance is measured to the block's centre, hence the +0.5 offsets, and compared
            // with rangeSqr.
            if (player == null || player.method_51469() != level
                    || player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5)
                    > rangeSqr) {
                // Removing during iteration is allowed because the set is concurrent. A pruned
                // player must open the menu again to be counted.
                viewers.remove(id);
                continue;
            }
            out.add(player);
        }
        return out;
    }
}
