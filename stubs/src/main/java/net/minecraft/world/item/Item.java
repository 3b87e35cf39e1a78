// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Properties properties() {
        return properties;
    }

    /** How an item is made. */
    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
