// Stand-in for the AON library's map tag, for armalib's config files and sync payload.
package dev.calbevel.aon.tags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Named tags in insertion order. Each entry may carry comment lines, which only the text form
 * writes; they take no part in equality, so a map read back from a file equals the one written.
 */
public final class MapTag implements DataTag {
    private final Map<String, DataTag> entries = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();

    public void put(String key, DataTag value) {
        put(key, value, List.of());
    }

    public void put(String key, DataTag value, List<String> comment) {
        entries.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
        comments.put(key, List.copyOf(comment));
    }

    /** The tag under this key, or {@code null} if there is none. */
    public DataTag get(String key) {
        return entries.get(key);
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** The comment lines given with this key; empty if none. */
    public List<String> comment(String key) {
        return comments.getOrDefault(key, List.of());
    }

    public int size() {
        return entries.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapTag other && entries.equals(other.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
