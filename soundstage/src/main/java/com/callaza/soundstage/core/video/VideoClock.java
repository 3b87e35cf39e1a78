package com.callaza.soundstage.core.video;

/**
 * Estimates the track position a picture should be shown at, from the server's heartbeat positions and the
 * positions the player reports having heard.
 *
 * A fresh heard position that agrees with the heartbeat projection leads the clock. Without one, the heartbeat
 * projection, held back by {@value #HEARTBEAT_LAG_MILLIS}ms, is used.
 */
public final class VideoClock {

    /** How far the heartbeat projection is held back when it drives the clock. */
    public static final long HEARTBEAT_LAG_MILLIS = 300L;

    /** How far a heard position may trail the heartbeat projection and still count as agreeing with it. */
    public static final long HEARD_BEHIND_LIMIT_MILLIS = 5000L;

    /** How far a heard position may lead the heartbeat projection and still count as agreeing with it. */
    public static final long HEARD_AHEAD_LIMIT_MILLIS = 500L;

    /** How long after a start a heard position that disagrees holds the clock rather than being ignored. */
    public static final long TRANSITION_NANOS = 3_000_000_000L;

    /** How long a heard position stays usable after it was reported. */
    public static final long HEARD_FRESH_NANOS = 1_000_000_000L;

    /**
     * Added to every position millisAt returns, whichever source drives it.
     */
    private final long offsetMillis;

    private long generationStartNanos;
    private boolean haveHeartbeat;
    private long heartbeatMillis;
    private boolean heartbeatPaused;
    private long heartbeatNanos;

    private enum Heard {
        NOTHING, FOLLOWING, HOLDING
    }

    private Heard heard = Heard.NOTHING;
    private double heardMillis;
    private long heardNanos;

    public VideoClock(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    /** A new generation has begun: forgets the heartbeat and anything heard. */
    public synchronized void start(long nowNanos) {
        // The old heartbeat fields stay in place but are unused until a new heartbeat sets
        // haveHeartbeat again.
        generationStartNanos = nowNanos;
        haveHeartbeat = false;
        heard = Heard.NOTHING;
    }

    /**
     * A position report from the server heartbeat.
     */
    public synchronized void heartbeat(long trackMillis, boolean paused, long nowNanos) {
        haveHeartbeat = true;
        this.heartbeatMillis = trackMillis;
        this.heartbeatPaused = paused;
        this.heartbeatNanos = nowNanos;
    }

    /**
     * A position the player reports having heard, or {@link Double#NaN} for none. With a heartbeat at hand, a
     * position that agrees with its projection is followed; one that disagrees holds the clock during the
     * transition after a start and is ignored afterwards. Without a heartbeat, the position holds the clock during
     * the transition and is followed afterwards.
     */
    public synchronized void heard(double trackMillis, long nowNanos) {
        if (Double.isNaN(trackMillis)) {
            heard = Heard.NOTHING;
            return;
        }
        // Measured from the latest start(), with a window of 3 s.
        boolean transition = nowNanos - generationStartNanos < TRANSITION_NANOS;
        if (haveHeartbeat) {
            double server = serverMillisAt(nowNanos);
            // Agreement window around the projection. With a projection of 60000, heard positions
            // from 55000 to 60500 agree.
            boolean agrees = trackMillis >= server - HEARD_BEHIND_LIMIT_MILLIS
                    && trackMillis <= server + HEARD_AHEAD_LIMIT_MILLIS;
            // Once the transition has passed, a disagreeing position is dropped, which hands the
            // clock back to the heartbeat.
            heard = agrees ? Heard.FOLLOWING
                    : transition ? Heard.HOLDING : Heard.NOTHING;
        } else {
            // Without a heartbeat there is nothing to check against, so the position only holds
            // the clock during the first 3 s.
            heard = transition ? Heard.HOLDING : Heard.FOLLOWING;
        }
        heardMillis = trackMillis;
        heardNanos = nowNanos;
    }

    /** The timeline position to schedule a frame at, or {@link Double#NaN} when none is known or the clock holds. */
    public synchronized double millisAt(long nowNanos) {
        // A heard report older than 1 s is skipped, and the heartbeat drives the clock instead.
        if (heard != Heard.NOTHING && nowNanos - heardNanos <= HEARD_FRESH_NANOS) {
            // While holding, this returns NaN even when a heartbeat is present, so nothing is
            // scheduled.
            return heard == Heard.HOLDING ? Double.NaN
                    : heardMillis + millisBetween(heardNanos, nowNanos) + offsetMillis;
        }
        // For example, a heartbeat of 10000 received 2 s ago while playing gives 12000 - 300 +
        // offset.
        return haveHeartbeat ? serverMillisAt(nowNanos) - HEARTBEAT_LAG_MILLIS + offsetMillis : Double.NaN;
    }

    private double serverMillisAt(long nowNanos) {
        // A paused heartbeat does not advance with time.
        return heartbeatPaused ? heartbeatMillis : heartbeatMillis + millisBetween(heartbeatNanos, nowNanos);
    }

    private static double millisBetween(long fromNanos, long toNanos) {
        // Clamps to zero when now is earlier than the report, so a projection never runs
        // backwards.
        return Math.max(0, toNanos - fromNanos) / 1_000_000.0;
    }
}
