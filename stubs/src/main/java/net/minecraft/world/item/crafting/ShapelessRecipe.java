// Stand-in for Minecraft's ShapelessRecipe: ingredients in any slots.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ShapelessRecipe implements CraftingRecipe {
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(List<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<Ingredient> open = new ArrayList<>(ingredients);
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            // Each stack takes the first open ingredient it fits, so overlapping ingredients can
            // fail to match here, while the game searches for a full assignment.
            if (!open.removeIf(new java.util.function.Predicate<>() {
                boolean taken;

                @Override
                public boolean test(Ingredient ingredient) {
                    if (taken || !ingredient.test(stack)) return false;
                    return taken = true;
                }
            })) return false;
        }
        return open.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public PlacementInfo placementInfo() {
        return new PlacementInfo(ingredients);
    }
}
