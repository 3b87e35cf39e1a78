/*
 * Limits how often each player may make a subtitle choice. The first choice is allowed, and later
 * ones are refused until 250 ms have passed since the last allowed one.
 */
package com.callaza.soundstage.network;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Rate-limits subtitle choices per player; a throttled choice is dropped. */
public final class SubtitleChoiceThrottle {
    private static final PerPlayer LIMIT = new PerPlayer(250L);

    private SubtitleChoiceThrottle() {
    }

    public static boolean tryAcquire(UUID player, long nowMillis) {
        return LIMIT.tryAcquire(player, nowMillis);
    }

    /** One action per player per interval; players idle for a minute are forgotten, so the map stays small. */
    public static final class PerPlayer {
        private static final long IDLE_MILLIS = 60_000L;
        private final long intervalMillis;
        private final Map<UUID, Long> last = new ConcurrentHashMap<>();

        public PerPlayer(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public boolean tryAcquire(UUID player, long nowMillis) {
            // Idle entries are purged only once the map holds more than 256 players.
            if (last.size() > 256) {
                for (Iterator<Long> it = last.values().iterator(); it.hasNext(); ) {
                    if (nowMillis - it.next() > IDLE_MILLIS) it.remove();
                }
            }
            boolean[] granted = {false};
            // compute runs atomically for each key, and the one-element array carries the result
            // out of the lambda. A refused call keeps the old time: a grant at 0 is followed by a
            // refusal at 200 and a grant at 250.
            last.compute(player, (id, previous) -> {
                if (previous != null && nowMillis - previous < intervalMillis) return previous;
                granted[0] = true;
                return nowMillis;
            });
            return granted[0];
        }
    }
}
