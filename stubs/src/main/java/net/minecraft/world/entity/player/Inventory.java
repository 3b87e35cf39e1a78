// Stand-in for Minecraft's Inventory: the hotbar and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    /**
     * Only the nine hotbar slots; an index past 8 throws, though Minecraft's inventory has more.
     */
    private final ItemStack[] hotbar = new ItemStack[9];
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory() {
        java.util.Arrays.fill(hotbar, ItemStack.EMPTY);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return hotbar[selected];
    }

    public void setItem(int slot, ItemStack stack) {
        hotbar[slot] = stack;
    }

    public ItemStack getItem(int slot) {
        return hotbar[slot];
    }

    public ItemStack offhand() {
        return offhand;
    }

    public void setOffhand(ItemStack stack) {
        offhand = stack;
    }
}
