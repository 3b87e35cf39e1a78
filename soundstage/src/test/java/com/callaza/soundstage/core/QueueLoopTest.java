/*
 * Checks when QueueLoopPolicy requeues a finished track, and that TrackQueue's shuffle draw can
 * take any entry without dropping the rest.
 */
package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Loop and shuffle transitions. */
class QueueLoopTest {

    @Test
    void loopAllRequeuesEveryWayOutButAFailure() {
        for (QueueLoopPolicy.Transition t : QueueLoopPolicy.Transition.values()) {
            // With looping on, every transition requeues except FAILED; with it off, none does.
            assertEquals(t != QueueLoopPolicy.Transition.FAILED, QueueLoopPolicy.shouldRequeue(true, t), t.name());
            assertFalse(QueueLoopPolicy.shouldRequeue(false, t), t.name());
        }
    }

    @Test
    void shuffleDrawsAnywhereAndLosesNothing() {
        // A draw that always lands on the last entry.
        Random last = new Random() {
            @Override
            public int nextInt(int bound) {
                // Returning bound minus one makes each shuffled draw take the last entry left.
                return bound - 1;
            }
        };
        TrackQueue queue = new TrackQueue(track -> "", last);
        // Four entries with null tracks; their ids run 1 to 4 in the order added.
        for (int i = 0; i < 4; i++) queue.add(null);
        // The shuffled poll takes the last entry, id 4, and the next unshuffled poll takes the
        // head, id 1, so ids 2 and 3 must remain.
        assertEquals(4, queue.pollNext(true).id());
        assertEquals(1, queue.pollNext(false).id());
        Set<Long> rest = new HashSet<>();
        for (TrackQueue.Entry e; (e = queue.pollNext(true)) != null;) rest.add(e.id());
        assertEquals(Set.of(2L, 3L), rest);
    }
}
