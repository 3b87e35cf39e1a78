package com.callaza.soundstage.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Recipe inspection helpers: counts a namespace's registered recipes and crafts its crafting
 * recipes from their own ingredients, comparing what comes out with the expected output.
 */
public final class RecipeRig {

    private RecipeRig() {}

    public record Entry(String id, ItemStack produced, ItemStack expected) {}

    /**
     * Counts registered recipes whose id's namespace is {@code namespace}, optionally excluding
     * ids containing {@code excludeContaining}.
     */
    public static int countNamespaced(ServerLevel level, String namespace, String excludeContaining) {
        // The namespace must match exactly, as in craftOwnIngredients. A null exclusion keeps
        // everything, and the long count is narrowed to int.
        return (int)
                        level.getServer().getRecipeManager().getRecipes().stream()
                                .filter(holder -> holder.id().identifier().getNamespace().equals(namespace))
                                .filter(holder -> excludeContaining == null
                                        || !idString(holder).contains(excludeContaining))
                                .count();
    }

    private static String idString(RecipeHolder<?> holder) {
        return holder.id().identifier().toString();
    }

    /**
     * Crafts every {@code namespace}-owned shaped or shapeless crafting recipe from the first item
     * of each of its ingredients and pairs the result with the recipe's expected output. With
     * {@code dropIngredient}, the first non-empty input is left out before crafting.
     */
    public static List<Entry> craftOwnIngredients(ServerLevel level, String namespace, boolean dropIngredient) {
        List<Entry> out = new ArrayList<>();
        for (RecipeHolder<?> holder : level.getServer().getRecipeManager().getRecipes()) {
            Identifier id = holder.id().identifier();
            // As in countNamespaced, the namespace must match exactly; non-crafting recipes and
            // other namespaces are skipped.
            if (!id.getNamespace().equals(namespace) || !(holder.value() instanceof CraftingRecipe recipe)) {
                continue;
            }

            List<Optional<Ingredient>> grid;
            int width;
            int height;
            if (recipe instanceof ShapedRecipe shaped) {
                grid = shaped.getIngredients();
                width = shaped.getWidth();
                height = shaped.getHeight();
            } else if (recipe instanceof ShapelessRecipe) {
                // Shapeless ingredients are laid out as a single row, e.g. three ingredients give
                // a 3x1 grid.
                List<Ingredient> needed = recipe.placementInfo().ingredients();
                grid = needed.stream().map(Optional::of).toList();
                width = needed.size();
                height = 1;
            } else {
                continue;
            }

            List<ItemStack> inputs = new ArrayList<>();
            for (Optional<Ingredient> slot : grid) {
                // Empty slots and ingredients with no items become EMPTY stacks, keeping grid
                // positions aligned.
                inputs.add(slot.flatMap(ing -> ing.items().findFirst())
                        .map(item -> new ItemStack(item.value()))
                        .orElse(ItemStack.EMPTY));
            }
            // Skip recipes with nothing to place, or whose slot count disagrees with the grid
            // size.
            if (inputs.isEmpty()
                    || inputs.size() != width * height
                    || inputs.stream().allMatch(ItemStack::isEmpty)) {
                continue;
            }

            // Expected comes straight from this recipe with every input. Produced goes through the
            // normal lookup, so it can be another recipe's result, or EMPTY when nothing matches.
            ItemStack expected = assemble(recipe, CraftingInput.of(width, height, inputs), level);
            CraftingInput crafting = CraftingInput.of(width, height, dropOne(inputs, dropIngredient));
            ItemStack produced = level.getServer()
                    .getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, crafting, level)
                    .map(found -> assemble(found.value(), crafting, level))
                    .orElse(ItemStack.EMPTY);
            out.add(new Entry(id.toString(), produced, expected));
        }
        return out;
    }

    /** Crafts a single stack alone in a 1x1 grid; empty if no recipe matches. */
    public static ItemStack craftAlone(ServerLevel level, ItemStack stack) {
        CraftingInput crafting = CraftingInput.of(1, 1, List.of(stack));
        return level.getServer()
                .getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, crafting, level)
                .map(held -> assemble(held.value(), crafting, level))
                .orElse(ItemStack.EMPTY);
    }

    private static ItemStack assemble(CraftingRecipe recipe, CraftingInput input, ServerLevel level) {
        return recipe.assemble(input, level.registryAccess());
    }

    private static List<ItemStack> dropOne(List<ItemStack> inputs, boolean drop) {
        // Works on a copy, leaving the caller's list as it was.
        List<ItemStack> out = new ArrayList<>(inputs);
        if (drop) {
            // Only the first filled slot is cleared, e.g. [EMPTY, A, B] becomes [EMPTY, EMPTY, B].
            for (int i = 0; i < out.size(); i++) {
                if (!out.get(i).isEmpty()) {
                    out.set(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
        return out;
    }
}
