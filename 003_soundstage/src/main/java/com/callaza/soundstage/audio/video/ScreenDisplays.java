package com.callaza.soundstage.audio.video;

import java.util.Iterator;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/**
 * Server-side cache of each video controller's published panel height, keyed by
 * dimension and controller position.
 *
 * <p>Entries are best-effort hints with a tick deadline; {@link #pruneExpired} drops
 * entries that missed it.
 */
public final class ScreenDisplays {
    private ScreenDisplays() {
    }

    /**
     * Position is packed into a long. The same position in different dimensions gives different
     * keys.
     */
    private record Key(class_5321<class_1937> dimension, long pos) {
    }

    /** Ticks without a published panel height before its entry is ignored. */
    private static final long SNAPSHOT_TTL_TICKS = 40L;

    /**
     * Record equality on tick and height is what the conditional remove in heightCellsFor checks
     * against.
     */
    private record Snapshot(long gameTime, int heightCells) {
    }

    private static final Map<Key, Snapshot> DISPLAYS = new ConcurrentHashMap<>();

    private static Key keyOf(final class_1937 level, final class_2338 pos) {
        return new Key(level.method_27983(), pos.method_10063());
    }

    /**
     * Publish the panel height (Y cells) resolved for {@code pos}, stamped with the level's
     * current game time.
     */
    public static void publish(final class_3218 level, final class_2338 pos, final int heightCells) {
        // Each publish replaces the previous height and restarts the 40-tick lifetime.
        DISPLAYS.put(keyOf(level, pos), new Snapshot(level.method_75260(), heightCells));
    }

    /**
     * The most recently published panel height for {@code pos}, or empty when the controller
     * has no fresh answer. Stale entries are pruned in passing.
     */
    public static OptionalInt heightCellsFor(final class_3218 level, final class_2338 pos) {
        final Key key = keyOf(level, pos);
        final Snapshot snapshot = DISPLAYS.get(key);
        if (snapshot == null) {
            return OptionalInt.empty();
        }
        // Published at tick 100, a height is returned up to tick 140 and empty from 141 on.
        if (level.method_75260() - snapshot.gameTime() > SNAPSHOT_TTL_TICKS) {
            // Removes only this exact snapshot, so a height republished after the get is kept.
            DISPLAYS.remove(key, snapshot);
            return OptionalInt.empty();
        }
        return OptionalInt.of(snapshot.heightCells());
    }

    /** Drop a controller's entry. */
    public static void forget(final class_1937 level, final class_2338 pos) {
        DISPLAYS.remove(keyOf(level, pos));
    }

    /** Drop every entry. */
    public static void forgetAll() {
        DISPLAYS.clear();
    }

    /** Drop entries that missed their deadline. */
    public static void pruneExpired(final long gameTime) {
        final Iterator<Map.Entry<Key, Snapshot>> it = DISPLAYS.entrySet().iterator();
        while (it.hasNext()) {
            // Same comparison as heightCellsFor, using the caller's gameTime in place of the
            // level's. Removes only this exact snapshot, so a height republished meanwhile is kept.
            final Map.Entry<Key, Snapshot> entry = it.next();
            if (gameTime - entry.getValue().gameTime() > SNAPSHOT_TTL_TICKS) {
                DISPLAYS.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
