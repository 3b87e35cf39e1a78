package com.callaza.soundstage.audio;

import com.callaza.soundstage.block.IAudioReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Which players have a controls screen open for a receiver, so that metadata is only pushed to
 * them.
 */
public final class MetadataViewers {

    private MetadataViewers() {
    }

    /**
     * Concurrent key sets allow removal while iterating in of() and forgetPlayer.
     */
    private static final Map<Key, Set<UUID>> VIEWERS = new ConcurrentHashMap<>();

    private record Key(ResourceKey<Level> dimension, long pos) {
        // Keyed by dimension as well, since the same coordinates exist in every dimension.
    }

    private static Key keyOf(ServerLevel level, BlockPos pos) {
        return new Key(level.dimension(), pos.asLong());
    }

    public static void opened(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Opening a screen twice is harmless, since the set holds each player once.
        VIEWERS.computeIfAbsent(keyOf(level, pos), k -> ConcurrentHashMap.newKeySet()).add(player.getUUID());
    }

    public static void closed(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // A close without a matching open does nothing. Emptied sets stay in the map.
        Set<UUID> viewers = VIEWERS.get(keyOf(level, pos));
        if (viewers != null) {
            viewers.remove(player.getUUID());
        }
    }

    /** Drops a player who disconnected, whatever screens they had open. */
    public static void forgetPlayer(UUID playerId) {
        for (Set<UUID> viewers : VIEWERS.values()) {
            viewers.remove(playerId);
        }
    }

    /** Drops everything — the server stopped, every open screen went with it. */
    public static void forgetAll() {
        VIEWERS.clear();
    }

    public static List<ServerPlayer> of(ServerLevel level, BlockPos pos) {
        Set<UUID> viewers = VIEWERS.get(keyOf(level, pos));
        // An empty set counts the same as a missing entry.
        if (viewers == null || viewers.isEmpty()) return List.of();
        List<ServerPlayer> out = new ArrayList<>(viewers.size());
        for (UUID id : viewers) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            // A player is only kept while in the same level and within control range.
            if (player != null && player.level() == level && IAudioReceiver.withinControlRange(player, pos)) {
                out.add(player);
            } else {
                // Offline, in another dimension or out of range: drop them, so only a fresh open
                // event tracks them again.
                viewers.remove(id);
            }
        }
        return out;
    }
}
