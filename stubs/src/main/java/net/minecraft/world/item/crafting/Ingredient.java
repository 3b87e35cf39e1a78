// Stand-in for Minecraft's Ingredient: the items that may fill one slot.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Ingredient(List<Item> accepted) {
    public Stream<Holder<Item>> items() {
        return accepted.stream().map(Holder::direct);
    }

    public boolean test(ItemStack stack) {
        return accepted.contains(stack.getItem());
    }
}
