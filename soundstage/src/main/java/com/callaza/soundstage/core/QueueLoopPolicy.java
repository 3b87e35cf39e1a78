package com.callaza.soundstage.core;

/**
 * Whether a track that leaves the player goes back to the end of the queue under repeat-queue
 * (loop-all).
 */
public final class QueueLoopPolicy {

    private QueueLoopPolicy() {
    }

    /** How the track left the player. */
    public enum Transition {
        /** It played to its end. */
        FINISHED,
        /** A skip moved past it. */
        SKIPPED,
        /** Another entry was played now over it. */
        PLAY_NOW,
        /** It failed to play. */
        FAILED
    }

    /**
     * Under loop-all every way out requeues the track except a failure: a track that will not
     * play is dropped, as single-track repeat drops it, so a queue of broken links cannot cycle
     * through its source forever. Without loop-all nothing is requeued.
     */
    public static boolean shouldRequeue(boolean loopAll, Transition transition) {
        return loopAll && transition != Transition.FAILED;
    }
}
