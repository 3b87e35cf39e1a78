/*
 * Checks the binary AON encoding of config trees. A tree with every value kind must read back
 * equal, in both compact and non-compact form. Reads must also stop exactly at the end of the tag,
 * and must fail on input that goes beyond the given limits or is cut short.
 */
package dev.calbevel.armalib.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.AonLimits;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.MapTag;
import dev.calbevel.aon.tags.StringTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AonPayloadTest {

    /** What ConfigSync reads with. */
    private static final AonLimits LIMITS = new AonLimits(65536, 1048576, 32);

    @Test
    void payloadRoundTripsAndEndsWhereItEnds() throws IOException {
        // The values cover a boolean, a small long and Long.MIN_VALUE, a double, text with
        // non-ASCII, quotes and a newline, and a nested list and map.
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("on", true);
        tree.put("small", -3L);
        tree.put("large", Long.MIN_VALUE);
        tree.put("gain", 0.3);
        tree.put("text", "é \"quoted\" \n");
        tree.put("list", List.of("a", List.of(1L, 2.5)));
        tree.put("section", Map.of("inner", "x"));
        DataTag tag = AonTrees.toTag(tree);
        for (boolean compact : new boolean[] {false, true}) {
            ByteBuf buf = Unpooled.buffer();
            AON.writeTag(buf, tag, false, compact);
            // The trailing 42 proves that readTag consumes only the tag's own bytes.
            buf.writeInt(42);
            assertEquals(tag, AON.readTag(buf, false, DataTag.class, LIMITS));
            assertEquals(42, buf.readInt());
        }
    }

    @Test
    void readRefusesWhatPassesTheLimits() throws IOException {
        // With LIMITS, maps nested 32 deep read back, and 33 deep fail.
        read(nested(32), LIMITS);
        assertThrows(IOException.class, () -> read(nested(33), LIMITS));
        // Under the smaller limits, a 2000-character string fails, and so does an 11-entry list.
        assertThrows(IOException.class, () -> read(new StringTag("x".repeat(2000)), new AonLimits(10, 1024, 32)));
        assertThrows(IOException.class, () -> read(new ListTag(Collections.nCopies(11, new StringTag(""))),
                new AonLimits(10, 1024, 32)));

        ByteBuf cut = Unpooled.buffer();
        AON.writeTag(cut, nested(3), false, true);
        // Dropping the last byte leaves a truncated tag, which must fail rather than read as
        // partial data.
        cut.writerIndex(cut.writerIndex() - 1);
        assertThrows(IOException.class, () -> AON.readTag(cut, false, DataTag.class, LIMITS));
    }

    private static DataTag read(DataTag tag, AonLimits limits) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        AON.writeTag(buf, tag, false, true);
        return AON.readTag(buf, false, DataTag.class, limits);
    }

    /** Maps nested this many deep, the outermost counting as one. */
    private static MapTag nested(int depth) {
        MapTag tag = new MapTag();
        // Depth 1 returns one empty map. Depth 3 wraps it twice, each time under the key "in".
        for (int i = 1; i < depth; i++) {
            MapTag outer = new MapTag();
            outer.put("in", tag);
            tag = outer;
        }
        return tag;
    }
}
