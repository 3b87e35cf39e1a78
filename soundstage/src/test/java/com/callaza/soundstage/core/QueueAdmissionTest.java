/*
 * Checks the arithmetic of QueueAdmission and the choices of PlaylistPolicy. In QueueAdmission.of
 * as called here, accepted is the smaller of the third argument and the second minus the first:
 * min(50, 100 - 0) gives 50, which is marked truncated, and min(50, 100 - 95) gives 5.
 */
package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Queue admission and playlist limits. */
class QueueAdmissionTest {

    @Test
    void aLoadTakesTheSmallerOfItsLimitAndTheRoomLeft() {
        QueueAdmission byLimit = QueueAdmission.of(0, 100, 50, 200);
        assertEquals(50, byLimit.accepted());
        assertTrue(byLimit.truncated());
        QueueAdmission byRoom = QueueAdmission.of(95, 100, 50, 200);
        assertEquals(5, byRoom.accepted());
        assertEquals(200, byRoom.available());
        assertFalse(byRoom.full());
    }

    @Test
    void aFullOrOverfullQueueAdmitsNothing() {
        assertTrue(QueueAdmission.of(100, 100, 50, 3).full());
        // The limit was lowered below what is queued.
        QueueAdmission over = QueueAdmission.of(150, 100, 50, 3);
        // At 150 queued against 100 the room would be minus 50, yet the admission is full and
        // accepts 0 rather than a negative count.
        assertTrue(over.full());
        assertEquals(0, over.accepted());
    }

    @Test
    void aPickedTrackQueuesAloneButAPlaylistLinkQueuesTheList() {
        assertEquals(PlaylistPolicy.Decision.SELECTED_ONLY,
                PlaylistPolicy.decide("https://www.youtube.com/watch?v=abc&list=PL1", false, true));
        assertEquals(PlaylistPolicy.Decision.SELECTED_ONLY, PlaylistPolicy.decide("ytsearch:song", true, true));
        assertEquals(PlaylistPolicy.Decision.WHOLE_PLAYLIST,
                PlaylistPolicy.decide("https://www.youtube.com/playlist?list=PL1", false, true));
        assertEquals(PlaylistPolicy.Decision.WHOLE_PLAYLIST,
                PlaylistPolicy.decide("https://www.youtube.com/watch?v=abc&list=PL1", false, false));
    }

    @Test
    void thePlaylistQueuesFromTheSelectionOnward() {
        // Order starts at the selected index and wraps round, 3 and 4 then 0 to 2; -1 keeps the
        // list's own order.
        assertArrayEquals(new int[] {3, 4, 0, 1, 2}, PlaylistPolicy.order(5, 3));
        assertArrayEquals(new int[] {0, 1, 2}, PlaylistPolicy.order(3, -1));
    }
}
