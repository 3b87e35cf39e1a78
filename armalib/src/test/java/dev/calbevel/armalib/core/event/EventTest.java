/*
 * Checks that an event made by Event.create runs its listeners in registration order and that a
 * throwing listener does not stop later ones. The first exception is rethrown once every listener
 * has run, with later ones attached as suppressed.
 */
package dev.calbevel.armalib.core.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class EventTest {
    @Test
    void listenersRunInOrderAndAFailureStopsNoneButStillSurfaces() {
        Event<Consumer<List<String>>> event = Event.create("test");
        IllegalStateException first = new IllegalStateException("first");
        IllegalArgumentException second = new IllegalArgumentException("second");
        event.register(seen -> seen.add("a"));
        event.register(seen -> { throw first; });
        event.register(seen -> seen.add("b"));
        event.register(seen -> { throw second; });
        event.register(seen -> seen.add("c"));

        List<String> seen = new ArrayList<>();
        // invoke passes each registered listener to this lambda, which feeds it the shared list;
        // all three adding listeners still ran despite the two throws.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> event.invoke(l -> l.accept(seen)));
        assertEquals(List.of("a", "b", "c"), seen);
        assertSame(first, thrown);
        // The second failure rides on the first rather than being lost.
        assertArrayEquals(new Throwable[] {second}, thrown.getSuppressed());
    }
}
