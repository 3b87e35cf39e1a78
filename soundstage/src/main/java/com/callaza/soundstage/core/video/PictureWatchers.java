package com.callaza.soundstage.core.video;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Who watches a picture, the pictures a late joiner is caught up from, and each viewer's
 * budget of replays.
 * <p>
 * The cache is kept whole from a keyframe on, or not at all: a copy with a gap in it
 * cannot be played from.
 */
public final class PictureWatchers {

	/** One picture, keyframe or delta, kept whole. */
	public record Picture(long ptsMillis, boolean keyframe, byte[] data) {}

	/** Most the cache holds. */
	public static final long MAX_CACHED_BYTES = 4L << 20;
	/** How far behind the position the cache keeps a keyframe. */
	public static final long KEEP_BEHIND_MILLIS = 1000;
	/** Replays one viewer may ask for at once. */
	static final int REPLAY_BURST = 2;
	/** The time it takes to earn back one replay. */
	static final long REPLAY_INTERVAL_NANOS = 2_000_000_000L;

	private final Set<UUID> watching = new HashSet<>();
	private final Map<UUID, Budget> budgets = new HashMap<>();
	/** What has been sent, from a keyframe on, missing nothing. */
	private final ArrayDeque<Picture> cache = new ArrayDeque<>();
	private long cachedBytes;
	/** Whether {@link #cache} holds everything from its first frame. */
	private boolean cacheValid;

	// --- watching

	/** Records whether a player watches and answers whether that changed anything. */
	public boolean request(UUID player, boolean watches) {
		// True only when the set changed: watching twice, or stopping when not watching, gives
		// false.
		return watches ? watching.add(player) : watching.remove(player);
	}

	public boolean watching(UUID player) {
		return watching.contains(player);
	}

	/** Forgets a player entirely. */
	public void forget(UUID player) {
		watching.remove(player);
		budgets.remove(player);
	}

	// --- the budget

	/** Takes one replay from this viewer's budget, if there is one. */
	public boolean mayReplay(UUID player, long nowNanos) {
		// A viewer seen for the first time starts with the full burst of 2.
		Budget budget = budgets.computeIfAbsent(player, id -> new Budget(nowNanos));
		budget.refill(nowNanos);
		// Replays build up in fractions, and a whole one is needed.
		if (budget.replays < 1) return false;
		budget.replays--;
		return true;
	}

	// --- what they would be caught up from

	/**
	 * A picture that was sent. {@code afterGap}: an earlier picture was dropped before
	 * it, so a delta after it cannot be played from the cache.
	 */
	public void sent(long ptsMillis, boolean keyframe, boolean afterGap, byte[] data) {
		if (keyframe) {
			// Deltas cached before the first keyframe have no anchor.
			if (!cacheValid) dropPictures();
			cacheValid = true;
		} else if (afterGap || !cacheValid) {
			dropPictures();
			return;
		}
		// Over the cap: a partial cache is no use.
		if (cachedBytes + data.length > MAX_CACHED_BYTES) {
			dropPictures();
			if (!keyframe || data.length > MAX_CACHED_BYTES) return;
			cacheValid = true;
		}
		cache.addLast(new Picture(ptsMillis, keyframe, data));
		cachedBytes += data.length;
	}

	/**
	 * Drops everything before the newest keyframe at least {@link #KEEP_BEHIND_MILLIS}
	 * behind the position.
	 */
	public void keepFrom(long positionMillis) {
		int newest = -1;
		int index = 0;
		for (Picture picture : cache) {
			// Example: position 10000 with keyframes at 0, 5000 and 9500 cuts at 5000, the newest
			// at or before 9000. The first picture is never a cut point.
			if (index > 0 && picture.keyframe() && picture.ptsMillis() <= positionMillis - KEEP_BEHIND_MILLIS) {
				newest = index;
			}
			index++;
		}
		// What stays still starts with a keyframe, and cachedBytes drops by exactly what is
		// removed.
		for (int i = 0; i < newest; i++) cachedBytes -= cache.pollFirst().data().length;
	}

	/** Drops the cache: the next keyframe starts it over. */
	public void dropPictures() {
		cache.clear();
		cachedBytes = 0;
		cacheValid = false;
	}

	/** What a late joiner is sent before the live stream, the keyframe first. */
	public List<Picture> pictures() {
		// The list is a copy; the byte arrays in it are shared.
		return cacheValid ? new ArrayList<>(cache) : List.of();
	}

	/** Forgets all watchers, budgets and pictures. */
	public void clear() {
		watching.clear();
		budgets.clear();
		dropPictures();
	}

	/** One replay earned back every two seconds, up to {@link #REPLAY_BURST}. */
	private static final class Budget {
		double replays = REPLAY_BURST;
		long refilledNanos;

		Budget(long nowNanos) {
			refilledNanos = nowNanos;
		}

		void refill(long nowNanos) {
			long elapsed = nowNanos - refilledNanos;
			// A clock that has not moved, or went back, adds nothing and keeps the old time.
			if (elapsed <= 0) return;
			// Example: 3 seconds since the last refill adds 1.5 replays, capped at 2.
			replays = Math.min(REPLAY_BURST, replays + (double) elapsed / REPLAY_INTERVAL_NANOS);
			refilledNanos = nowNanos;
		}
	}

}
