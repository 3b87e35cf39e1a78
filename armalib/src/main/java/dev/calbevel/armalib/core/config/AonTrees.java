/*
 * Converts config trees to AON tags and back, recursively. tagOf turns each plain leaf or list
 * into a tag and each nested map into a MapTag, while toTree and plainOf walk the tags the other
 * way, with plainOf handing any tag that is not a leaf or list back to toTree. No state is kept
 * between calls.
 */
package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.tags.BoolTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.MapTag;
import dev.calbevel.aon.tags.StringTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts between a {@link ConfigSpec} tree and an AON tag; the two conversions are inverse. */
public final class AonTrees {

    private AonTrees() {}

    public static MapTag toTag(Map<String, ?> tree) {
        // A Map always yields a MapTag from tagOf, so this cast holds for any tree passed in.
        return (MapTag) tagOf(tree);
    }

    /**
     * The tree held in a map tag. Any other tag is refused, since every config tree is a map; an
     * IllegalArgumentException says so.
     */
    public static Map<String, Object> toTree(DataTag tag) {
        if (!(tag instanceof MapTag map)) {
            throw new IllegalArgumentException("a config tree is a map, not " + tag.getClass().getSimpleName());
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        // Entries follow the order of map.keys(), which the LinkedHashMap keeps.
        for (String key : map.keys()) {
            tree.put(key, plainOf(map.get(key)));
        }
        return tree;
    }

    static DataTag tagOf(Object plain) {
        if (plain instanceof Boolean b) return new BoolTag(b);
        // An Integer is widened, so an Integer 5 comes back from plainOf as a Long 5.
        if (plain instanceof Long || plain instanceof Integer) return new LongTag(((Number) plain).longValue());
        if (plain instanceof Double d) return new DoubleTag(d);
        if (plain instanceof String s) return new StringTag(s);
        if (plain instanceof List<?> list) {
            List<DataTag> items = new ArrayList<>();
            for (Object item : list) {
                items.add(tagOf(item));
            }
            return new ListTag(items);
        }
        if (plain instanceof Map<?, ?> map) {
            MapTag tag = new MapTag();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are cast to String, so a map with other keys fails here with a
                // ClassCastException.
                tag.put((String) entry.getKey(), tagOf(entry.getValue()));
            }
            return tag;
        }
        // A null value also lands here, since it matches none of the instanceof checks.
        throw new IllegalArgumentException("a config tree cannot hold " + plain);
    }

    private static Object plainOf(DataTag tag) {
        if (tag instanceof BoolTag b) return b.value();
        if (tag instanceof LongTag l) return l.value();
        if (tag instanceof DoubleTag d) return d.value();
        if (tag instanceof StringTag s) return s.value();
        if (tag instanceof ListTag list) {
            List<Object> items = new ArrayList<>();
            for (DataTag item : list.items()) {
                items.add(plainOf(item));
            }
            return items;
        }
        // Any other tag goes to toTree, which recurses into a MapTag and refuses everything else.
        return toTree(tag);
    }
}
