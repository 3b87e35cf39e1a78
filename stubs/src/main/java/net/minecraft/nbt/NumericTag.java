// Stand-in for Minecraft's numeric NBT tags (one record for all widths).
package net.minecraft.nbt;

public record NumericTag(Object value) implements Tag {
    @Override
    public byte getId() {
        return 99;
    }

    @Override
    public Tag copy() {
        return value instanceof long[] longs ? new NumericTag(longs.clone())
                : value instanceof int[] ints ? new NumericTag(ints.clone()) : this;
    }

    public Number number() {
        return (Number) value;
    }
}
