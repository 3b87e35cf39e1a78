package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.PictureSize;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Server-side record of each screen block's display extent. A record that is not refreshed
 * within {@link #SNAPSHOT_TTL_TICKS} ages out.
 */
public final class ScreenDisplays {

	private static final long SNAPSHOT_TTL_TICKS = 40; // 2 s without a refresh → record is stale

	/**
	 * Keyed by dimension as well as packed position, so the same coordinates in two dimensions
	 * stay separate records.
	 */
	private record Key(ResourceKey<Level> dimension, long pos) {}

	private record Snapshot(long gameTime, PictureSize.Display display) {}

	private static final Map<Key, Snapshot> DISPLAYS = new ConcurrentHashMap<>();

	private ScreenDisplays() {}

	private static Key keyOf(Level level, BlockPos pos) {
		return new Key(level.dimension(), pos.asLong());
	}

	/** Record (or refresh) a screen block's display extent — dims in block cells. */
	public static void publish(ServerLevel level, BlockPos pos, int widthCells, int heightCells, boolean fill) {
		DISPLAYS.put(keyOf(level, pos), new Snapshot(level.getGameTime(), new PictureSize.Display(widthCells, heightCells, fill)));
	}

	/**
	 * The live-screen display for {@code pos}, or empty if it is not a screen or its record has
	 * gone stale.
	 */
	public static Optional<PictureSize.Display> displayFor(ServerLevel level, BlockPos pos) {
		Key key = keyOf(level, pos);
		Snapshot snapshot = DISPLAYS.get(key);
		if (snapshot == null) return Optional.empty();
		// The check is strictly greater, so a record refreshed at tick 100 is still live at tick
		// 140 and stale from tick 141.
		if (level.getGameTime() - snapshot.gameTime() > SNAPSHOT_TTL_TICKS) {
			// Two-argument remove drops the entry only if it is still this snapshot, so a publish
			// that lands in between is kept.
			DISPLAYS.remove(key, snapshot);
			return Optional.empty();
		}
		return Optional.of(snapshot.display());
	}

	/** Forget a screen block. */
	public static void forget(Level level, BlockPos pos) {
		DISPLAYS.remove(keyOf(level, pos));
	}

	/** Discard every record. */
	public static void forgetAll() {
		DISPLAYS.clear();
	}

	/** Drop stale records so removed screens don't leak. */
	public static void pruneExpired(long gameTime) {
		Iterator<Map.Entry<Key, Snapshot>> it = DISPLAYS.entrySet().iterator();
		while (it.hasNext()) {
			// Same staleness rule as displayFor. Two-argument remove drops the entry only if it is
			// still this snapshot, so a publish that lands in between is kept.
			Map.Entry<Key, Snapshot> entry = it.next();
			if (gameTime - entry.getValue().gameTime() > SNAPSHOT_TTL_TICKS) DISPLAYS.remove(entry.getKey(), entry.getValue());
		}
	}
}
