// Stand-in for Minecraft's TagValueInput: a ValueInput that reads a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Takes only the tag; Minecraft's create also takes a problem reporter and a registry lookup.
     */
    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    private Optional<Number> number(String key) {
        return tag.get(key) instanceof NumericTag n && n.value() instanceof Number number ? Optional.of(number) : Optional.empty();
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key).map(n -> n.byteValue() != 0).orElse(fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return tag.get(key) instanceof NumericTag n && n.value() instanceof int[] ints ? Optional.of(ints.clone()) : Optional.empty();
    }

    @Override
    public Optional<long[]> getLongArray(String key) {
        return tag.get(key) instanceof NumericTag n && n.value() instanceof long[] longs ? Optional.of(longs.clone()) : Optional.empty();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.get(key) instanceof CompoundTag c ? Optional.of(new TagValueInput(c)) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(new CompoundTag()));
    }

    @Override
    public List<ValueInput> childrenListOrEmpty(String key) {
        List<ValueInput> out = new ArrayList<>();
        if (tag.get(key) instanceof ListTag list) {
            for (Tag item : list) if (item instanceof CompoundTag c) out.add(new TagValueInput(c));
        }
        return out;
    }

    @Override
    public boolean has(String key) {
        return tag.contains(key);
    }
}
