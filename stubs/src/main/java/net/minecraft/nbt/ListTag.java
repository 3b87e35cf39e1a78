// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    public String getString(int index) {
        // An index outside the list throws here, unlike Minecraft's ListTag, which returns an
        // empty result.
        return get(index) instanceof StringTag s ? s.value() : "";
    }

    public CompoundTag getCompound(int index) {
        return get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }
}
