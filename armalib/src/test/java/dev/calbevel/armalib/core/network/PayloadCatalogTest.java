/*
 * Exercises PayloadCatalog. Every payload id is declared once with a direction. Sends are checked
 * with require against that direction. Client handlers attach only to clientbound entries. A
 * namespace can be marked required, and close ends declaring, keeping the reason given.
 */
package dev.calbevel.armalib.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class PayloadCatalogTest {
    /**
     * Writes nothing and reads null; these tests never encode a payload, so any codec fits
     * declare's signature.
     */
    private static final StreamCodec<Object, Object> CODEC = StreamCodec.of((b, v) -> { }, b -> null);

    /**
     * Each declaration uses the main thread, a payload type built from the same id and null for
     * the last argument, so tests vary only id and direction.
     */
    private static PayloadCatalog.Entry declare(PayloadCatalog catalog, String id, PayloadDirection direction) {
        return catalog.declare(id, direction, HandlerThread.MAIN, new CustomPacketPayload.Type<>(Identifier.parse(id)), CODEC, null);
    }

    @Test
    void sendsAreCheckedAgainstTheDeclaredDirectionAndDuplicatesRefused() {
        PayloadCatalog catalog = new PayloadCatalog();
        PayloadCatalog.Entry up = declare(catalog, "mod:up", PayloadDirection.TO_SERVER);
        // A known id sent its declared way passes; the wrong direction or an unknown id both raise
        // IllegalArgumentException.
        catalog.require("mod:up", PayloadDirection.TO_SERVER);
        assertThrows(IllegalArgumentException.class, () -> catalog.require("mod:up", PayloadDirection.TO_CLIENT));
        assertThrows(IllegalArgumentException.class, () -> catalog.require("mod:unknown", PayloadDirection.TO_SERVER));
        // Redeclaring an id fails with IllegalStateException even under another direction, and
        // find still returns the first entry.
        assertThrows(IllegalStateException.class, () -> declare(catalog, "mod:up", PayloadDirection.TO_CLIENT));
        assertSame(up, catalog.find("mod:up"));
        assertNull(catalog.find("mod:unknown"));
    }

    @Test
    void aClientHandlerIsAttachedInPlaceAndOnlyToClientboundEntries() {
        PayloadCatalog catalog = new PayloadCatalog();
        PayloadCatalog.Entry down = declare(catalog, "mod:down", PayloadDirection.TO_CLIENT);
        declare(catalog, "mod:up", PayloadDirection.TO_SERVER);
        Object handler = new Object();
        // The handler is set on the entry already held, so down sees it without a fresh lookup; a
        // serverbound id is refused.
        catalog.attachClientHandler("mod:down", handler);
        assertSame(handler, down.handler());
        assertThrows(IllegalArgumentException.class, () -> catalog.attachClientHandler("mod:up", handler));
    }

    @Test
    void aRequiredNamespaceCoversEntriesDeclaredBeforeAndAfterAndClosingRefusesMore() {
        PayloadCatalog catalog = new PayloadCatalog();
        PayloadCatalog.Entry before = declare(catalog, "req:before", PayloadDirection.TO_CLIENT);
        PayloadCatalog.Entry other = declare(catalog, "other:x", PayloadDirection.TO_CLIENT);
        // Marking req covers req:before, declared earlier, and req:after, declared later, but not
        // other:x.
        catalog.requireNamespace("req");
        PayloadCatalog.Entry after = declare(catalog, "req:after", PayloadDirection.TO_SERVER);
        assertTrue(catalog.isRequired(before) && catalog.isRequired(after));
        assertFalse(catalog.isRequired(other));
        // required() yields the covered entries in declaration order.
        assertEquals(List.of(before, after), StreamSupport.stream(catalog.required().spliterator(), false).toList());

        catalog.close("the registration event");
        // A second close raises nothing. The later refusal names the first close's reason, so that
        // reason is the one kept.
        catalog.close("a second close");
        IllegalStateException late = assertThrows(IllegalStateException.class, () -> declare(catalog, "req:late", PayloadDirection.TO_CLIENT));
        assertTrue(late.getMessage().contains("the registration event"), late.getMessage());
    }
}
