// Stand-in for Minecraft's CompoundTag: named tags, read back by the getters.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumericTag((byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new NumericTag(value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new NumericTag(value.clone()));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new NumericTag(value.clone()));
    }

    public void putUUID(String key, UUID id) {
        putIntArray(key, new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof NumericTag n && n.value() instanceof int[] ints && ints.length == 4;
    }

    public UUID getUUID(String key) {
        int[] v = (int[]) ((NumericTag) tags.get(key)).value();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n && n.value() instanceof Number number ? number : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    /**
     * This method and getIntArray return copies, so edits to the result don't reach the tag,
     * whereas Minecraft hands back the stored array.
     */
    public long[] getLongArray(String key) {
        return tags.get(key) instanceof NumericTag n && n.value() instanceof long[] longs ? longs.clone() : new long[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof NumericTag n && n.value() instanceof int[] ints ? ints.clone() : new int[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * elementType is ignored here, whereas Minecraft returns an empty list when the stored list
     * holds another element type.
     */
    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l ? l : new ListTag();
    }

    /**
     * Overwrites each key with a copy, whereas Minecraft merges a nested compound into an existing
     * compound under the same key.
     */
    public void merge(CompoundTag other) {
        other.tags.forEach((k, v) -> tags.put(k, v.copy()));
    }

    @Override
    public boolean equals(Object o) {
        // Compares text, so int 1 equals long 1 and key order matters, unlike Minecraft.
        return o instanceof CompoundTag c && c.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(':').append(
                v instanceof NumericTag n && n.value() instanceof long[] l ? java.util.Arrays.toString(l)
                        : v instanceof NumericTag n2 && n2.value() instanceof int[] i ? java.util.Arrays.toString(i)
                        : v instanceof NumericTag n3 ? String.valueOf(n3.value()) : v.toString()));
        return out.append('}').toString();
    }
}
