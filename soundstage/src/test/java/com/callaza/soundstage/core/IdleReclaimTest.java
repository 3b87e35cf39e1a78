/*
 * Checks IdleReclaim.decide at both ends of its timeout: with (true, false) it is ACTIVE even at
 * Long.MAX_VALUE, while (true, true) and (false, false) are reclaimed at TIMEOUT_MILLIS.
 */
package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The idle sweep's rule: what it frees and when. */
class IdleReclaimTest {

    @Test
    void aPausedOrEmptyReceiverIsFreedAfterTenIdleMinutesAPlayingOneNever() {
        assertEquals(IdleReclaim.Decision.ACTIVE, IdleReclaim.decide(true, false, 0, Long.MAX_VALUE));
        // One millisecond short of TIMEOUT_MILLIS waits and exactly TIMEOUT_MILLIS reclaims, so
        // the timeout itself counts as expired.
        assertEquals(IdleReclaim.Decision.WAITING, IdleReclaim.decide(true, true, 0, IdleReclaim.TIMEOUT_MILLIS - 1));
        assertEquals(IdleReclaim.Decision.RECLAIM, IdleReclaim.decide(true, true, 0, IdleReclaim.TIMEOUT_MILLIS));
        assertEquals(IdleReclaim.Decision.RECLAIM, IdleReclaim.decide(false, false, 0, IdleReclaim.TIMEOUT_MILLIS));
    }
}
