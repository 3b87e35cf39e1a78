package com.callaza.soundstage.audio.video;

import java.util.Iterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The heights of screens, published by whatever holds them and keyed by
 * dimension and position. An entry that is not published again within
 * {@link #SNAPSHOT_TTL_TICKS} ticks expires.
 */
public final class ScreenDisplays {

    /** How many ticks a published height stays valid without being published again. */
    private static final long SNAPSHOT_TTL_TICKS = 40;

    private ScreenDisplays() {
    }

    private record Key(ResourceKey<Level> dimension, long pos) {
    }

    private record Snapshot(long gameTime, int heightCells) {
    }

    /**
     * A ConcurrentHashMap lets pruneExpired iterate while publish puts entries, without a
     * ConcurrentModificationException.
     */
    private static final Map<Key, Snapshot> DISPLAYS = new ConcurrentHashMap<>();

    private static Key keyOf(Level level, BlockPos pos) {
        return new Key(level.dimension(), pos.asLong());
    }

    /** Records how tall the screen at {@code pos} stands, in cells. */
    public static void publish(ServerLevel level, BlockPos pos, int heightCells) {
        // Publishing again replaces the snapshot and so restarts its age.
        DISPLAYS.put(keyOf(level, pos), new Snapshot(level.getGameTime(), heightCells));
    }

    /** The screen's height, if it was published recently. */
    public static OptionalInt heightCellsFor(ServerLevel level, BlockPos pos) {
        var key = keyOf(level, pos);
        var snapshot = DISPLAYS.get(key);
        if (snapshot == null) {
            return OptionalInt.empty();
        }
        // Strictly more than the TTL: a height published at tick 100 is served through tick 140
        // and gone at 141. The two-argument remove leaves a snapshot published in the meantime.
        if (level.getGameTime() - snapshot.gameTime() > SNAPSHOT_TTL_TICKS) {
            DISPLAYS.remove(key, snapshot);
            return OptionalInt.empty();
        }
        return OptionalInt.of(snapshot.heightCells());
    }

    /** Forget a screen that is gone, rather than wait for the entry to expire. */
    public static void forget(Level level, BlockPos pos) {
        DISPLAYS.remove(keyOf(level, pos));
    }

    /** Forgets every screen. */
    public static void forgetAll() {
        DISPLAYS.clear();
    }

    /**
     * Drops every entry that has expired by {@code gameTime}: the same check
     * {@link #heightCellsFor} makes, for the screens nobody is asking after.
     */
    public static void pruneExpired(long gameTime) {
        Iterator<Map.Entry<Key, Snapshot>> snapshots = DISPLAYS.entrySet().iterator();
        while (snapshots.hasNext()) {
            // The caller's gameTime stands in for the level time that heightCellsFor reads. The
            // two-argument remove leaves a snapshot published in the meantime.
            var entry = snapshots.next();
            if (gameTime - entry.getValue().gameTime() > SNAPSHOT_TTL_TICKS) {
                DISPLAYS.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
